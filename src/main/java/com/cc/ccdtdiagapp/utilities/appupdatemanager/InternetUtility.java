/*
 * Static helpers for sharing files through the system chooser, opening this app's store page,
 * checking network and location availability, and running one-time setup when the stored version
 * code differs from the built-in one. No helper keeps state of its own; each works from its
 * arguments or the application context from CCDTDiagApp. Failures in the store, network and
 * version routines are caught and written through FileWrite.Log instead of being thrown, and a
 * failed network check reports false.
 */
package com.cc.ccdtdiagapp.utilities.appupdatemanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.io.File;
import java.util.ArrayList;

public class InternetUtility {

    private static final String TAG = InternetUtility.class.getSimpleName();

    //To share a file with external apps
    public static void callShareIntent(final Activity activity, File file, String filetype) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The file must sit under a path exposed by the FileProvider registered with this
        // authority, otherwise getUriForFile throws IllegalArgumentException.
        Uri cUri = FileProvider.getUriForFile(activity.getApplicationContext(),"com.cc.ccdtdiagapp.provider",file);
        share.setType(filetype);
        share.putExtra(Intent.EXTRA_STREAM, cUri);
        // Grants read access on the content URI to the app the user picks, so it can open the file
        // without storage permission of its own.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(share, "Share File"));
    }

    public static void shareMultipleFilesIntent(final Activity activity, ArrayList<Uri> arrUri) {
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The wildcard MIME type lets the chooser offer apps that accept any mix of file types.
        share.setType("*/*");
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrUri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(share, "Share File"));
    }

    // Intent to redirect to Google Play
    public static void callPlayStoreApp(final Activity activity) {
        // Taken from the application context, so the store page opened is always this app's own.
        final String appPackageName = CCDTDiagApp.getAppContext().getPackageName();
        try {
            // Tries the web link pinned to the Play Store app first. If that app is missing,
            // ActivityNotFoundException falls back to a market: URI with no package set. When no
            // app takes that either, or on any other exception, it is only logged.
            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            i.setPackage("com.android.vending");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appPackageName));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - callPlayStoreApp", CCDTDiagApp.getAppContext());
            }
        } catch (Exception e) {
            String strFilter ="";
            strFilter += e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace());
            FileWrite.Log(strFilter, "Log File", "Subscribe", "Exception - callPlayStoreApp", CCDTDiagApp.getAppContext());
        }
    }

    //To check whether Internet connectivity present or not
    public static boolean checkInternetConnection(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // From API 23 the active Network's capabilities are checked; only Wi-Fi or cellular
            // transport counts, so an Ethernet-only connection returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
            }
            else {
                // Older releases use the NetworkInfo connected flag instead.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        } catch (Exception e) {
            String strFilter = "";
            strFilter += e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace());
            FileWrite.Log(strFilter,"Log File" , "Subscribe", "Exception",CCDTDiagApp.getAppContext());
        }
        // Reached only after a caught exception, so any failure reads as no connection.
        return false;
    }

    // On a fresh install or an upgrade, refreshes the bundled downloads and resets update-related preferences
    public static void updateBasedOnAppInstalledFreshOrLatestOrSame(@NonNull Context appContext) {
        try {
            // Set on every call, before the early return, so the global version string is filled
            // in even when nothing else runs.
            AppConstant.DiagAppVersion="2.8.29";
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(appContext);
            // -1 is the default when the key has never been written, which marks a fresh install.
            int versionCode = mPref.getInt("version_code", -1);
            // Compared with the stored code: an equal value returns at once, -1 takes the
            // fresh-install branch, a smaller stored value such as 261 takes the upgrade branch,
            // and a larger stored value matches neither branch, so nothing more is done.
            int currentVersionCode = 262;
            if (currentVersionCode == versionCode) {
                return;
            }
            // Fresh install: the download folder is cleared, FileWrite.unzipDownloadsFromAssets
            // runs, and the update-related preferences get their starting values.
            if (versionCode == -1) {
                AppConstant.engg_files_need_to_be_cleared=true;
                FileWrite.clearFilesFromFolder("/bin/download/");
                FileWrite.unzipDownloadsFromAssets(appContext);
                // Once stored, the next call with the same build returns early.
                mPref.edit().putInt("version_code", currentVersionCode).apply();
                PrefManager.setLongDefaults("lastAccessedWithInternet", System.currentTimeMillis(), CCDTDiagApp.getAppContext());
                PrefManager.setBooleanDefaults("IS_VEHICLE_UPDATE_FEATURE_DISABLE", false, CCDTDiagApp.getAppContext());
                PrefManager.setBooleanDefaults("PLAY_STORE_VERSION_AVAILABLE", false, CCDTDiagApp.getAppContext());
                PrefManager.setLongDefaults("DISABLED_FOR", -1L, CCDTDiagApp.getAppContext());
            } else if (currentVersionCode > versionCode) {
                AppConstant.engg_files_need_to_be_cleared=true;
                FileWrite.clearFilesFromFolder("/bin/download/");
                FileWrite.unzipDownloadsFromAssets(appContext);
                PrefManager.setBooleanDefaults("IS_VEHICLE_UPDATE_FEATURE_DISABLE", false, CCDTDiagApp.getAppContext());
                PrefManager.setBooleanDefaults("PLAY_STORE_VERSION_AVAILABLE", false, CCDTDiagApp.getAppContext());
                PrefManager.setLongDefaults("lastAccessedWithInternet", System.currentTimeMillis(), CCDTDiagApp.getAppContext());
                PrefManager.setLongDefaults("DISABLED_FOR", -1L, CCDTDiagApp.getAppContext());
                mPref.edit().putInt("version_code", currentVersionCode).apply();
            }
        }
        catch (Exception e) {
            String strFilter ="";
            strFilter += e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace());
            FileWrite.Log(strFilter, "Log File", "Subscribe", "Exception - updateBasedOnAppInstalledFreshOrLatestOrSame", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Below Q, location counts as on when the GPS or the network provider is enabled.
     */
    public static boolean locationStatusCheck() {
        LocationManager manager = (LocationManager) CCDTDiagApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the system-wide location switch is read directly.
            return manager.isLocationEnabled();
        }
        else {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }
}
