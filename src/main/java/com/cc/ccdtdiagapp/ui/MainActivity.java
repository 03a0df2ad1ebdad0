/*
 * Launch gate of the app: it asks for the runtime permissions the device's API level needs, and
 * only once they are granted runs session setup and hands off to ConnectActivity. Control starts
 * in onLoad and goes through checkBluetoothLocationPermission, either to a system prompt answered
 * in onRequestPermissionsResult or straight to updateViews, which ends in continueToApp. A denial
 * counter kept in PrefManager chooses between asking again in-app and sending the user to the
 * system settings page. The isIntentCalled flag marks trips to a settings screen so that onResume
 * repeats the check when the user returns.
 */
package com.cc.ccdtdiagapp.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.filehandler.StorageUtil;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.DST;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.SystemWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class MainActivity extends AppCompatActivity {


    /*----------------------------------------------------------Initialize Variable--------------------------------------------------------*/

    private static boolean isPermissionsGranted = false;
    /**
     * Set just before the user is sent to a settings screen. onResume clears it and repeats the
     * permission check once on return, so an ordinary resume does nothing extra.
     */
    private boolean isIntentCalled = false;

/*----------------------------------------------------------Initialize View--------------------------------------------------------*/
    SystemWindow systemWindow;
/*----------------------------------------------------------Initialize Constant--------------------------------------------------------*/

    public static final int MULTIPLE_PERMISSIONS = 10;

    private ActivityResultLauncher<String> requestPermissionLauncher=registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted->{
                if(granted){
                    PrefManager.getPrefManager(getApplicationContext()).setDeniedCount(0);
                    isPermissionsGranted = true;
                    updateViews();
                }else{
                    alertToAllowPermissionIntent();
                }
            });

    /*----------------------------------------------------------Initialize Activity--------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw behind the system bars. onLoad adds inset handling on API 35 and
        // above.
        WindowCompat.setDecorFitsSystemWindows(getWindow(),false);
        onLoad();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before super so the override configuration from AppUtility is registered before the
        // base context is attached. applyOverrideConfiguration must be called before the
        // activity's resources are first used.
        applyOverrideConfiguration(AppUtility.applyDefaultScreenConfig(base));
        super.attachBaseContext(base);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (isIntentCalled) {
                // The flag is cleared before the recheck because the check may open another
                // settings dialog that sets it again for the next return.
                isIntentCalled = false;
                checkBluetoothLocationPermission();
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onResume - MainActivity", CCDTDiagApp.getAppContext());
        }
    }

    /*----------------------------------------------------------- OnLoad ------------------------------------------------------------*/

    private void continueToApp() {

        try {

            // Nothing happens unless permissions were granted. On API 29 and 30 (Q and R),
            // location services must also be on. On older APIs and on API 31 and above, the app
            // forwards straight away.
            if (isPermissionsGranted) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    farwardToNextPage();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    farwardToNextPage();
                } else {
                    if (InternetUtility.locationStatusCheck()) {
                        farwardToNextPage();
                    } else {
                        // With location services off, the user gets a non-cancellable prompt to
                        // enable them. The flow then resumes through onResume,
                        // checkBluetoothLocationPermission and updateViews, arriving back here.
                        buildAlertMessageNoGps();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - continueToApp - MainActivity", CCDTDiagApp.getAppContext());

            // A failure while checking location still forwards, so an exception here does not
            // leave the user on this screen.
            farwardToNextPage();

        }

    }

    /**
     * Not cancellable, so OK and its listener are the only way out of this dialog.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", okListener)
                .create()
                .show();

   }


    /*----------------------------------------------------------Utility Listener--------------------------------------------------------*/

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {


            HashMap<String, Boolean> perms = new HashMap<>();
            int allgranted = 0;
            // Only the request code from checkPermissions is handled. An empty grantResults array,
            // as from a cancelled request, changes nothing and leaves the user on this screen.
            if (requestCode == MULTIPLE_PERMISSIONS && grantResults.length > 0) {
                String permissionsDenied = "";
                if (permissions != null && permissions.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        String per = permissions[i];
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // Denied permission names are accumulated with newlines only for the
                            // error log.
                            permissionsDenied += "\n" + per;
                            Log.e("permissions-->", permissionsDenied);
                            perms.put(per, false);
                        } else {
                            allgranted++;
                            perms.put(per, true);
                        }
                    }
                }


                // Every requested permission came back granted, so the denial counter resets and
                // setup runs.
                if (allgranted == permissions.length) {
                    PrefManager.getPrefManager(getApplicationContext()).setDeniedCount(0);
                    isPermissionsGranted = true;
                    updateViews();
                } else {
                    // Denials are counted across launches in PrefManager. A first denial takes the
                    // count from 0 to 1 and shows the in-app rationale, whose OK asks again. A
                    // second takes it to 2, and from then on the user is sent to the app settings
                    // page instead.
                    int currentCount =
                            PrefManager.getPrefManager(getApplicationContext()).getDeniedCount();
                    PrefManager.getPrefManager(getApplicationContext()).setDeniedCount(currentCount + 1);

                    if (PrefManager.getPrefManager(getApplicationContext()).getDeniedCount() >= 2) {
                        alertToAllowPermissionIntent();
                    } else {
                        alertToAllowPermission();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onRequestPermissionsResult - MainActivity", CCDTDiagApp.getAppContext());

        }
    }




    /*----------------------------------------------Default Implementation------------------------------------------------------*/

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // After the default back handling, the task is moved to the background and every
            // activity in it is finished. The task is then removed from recents, so the app closes
            // fully rather than returning to an earlier screen.
            moveTaskToBack(true);
            finishAffinity();
            finishAndRemoveTask();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());

        }
    }





    /*----------------------------------------------------User Defined Method---------------------------------------------------*/

    private void onLoad() {
        try {
            // On API 35 and above, the status bar is made black and insets are applied to
            // mainLayout. setInsights looks up that view, so setContentView must come before it.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM){
                systemWindow = new SystemWindow(MainActivity.this);
                systemWindow.makeStatusBarBlack();
                setContentView(R.layout.activity_main);
                systemWindow.setInsights(R.id.mainLayout);
            }else {
                setContentView(R.layout.activity_main);
            }

            // Starts the permission flow; all further setup waits for its outcome.
            checkBluetoothLocationPermission();

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onLoad - MainActivity", CCDTDiagApp.getAppContext());

        }

    }

    private void clearPrevSessionPrefAndConstants() {

        try {
            // Clears the speed limits stored by a previous session before setup runs again. They
            // are keys of each car type's CCDT-<CARTYPE> preferences.
            for (String carType : new String[]{AppConstant.LionGolf, AppConstant.LionGolfN2, AppConstant.Tabasco, AppConstant.FLAGolf, AppConstant.CRU_Li,
                    AppConstant.CRU_LA, AppConstant.BAS_GL, AppConstant.Consumer_Briggs, AppConstant.LiUtil7000Wh}) {
                // Mode 0 is MODE_PRIVATE, and apply writes the removals in the background without
                // blocking the UI thread.
                getApplicationContext().getSharedPreferences("CCDT-" + carType, 0).edit().remove("CAR_MIN_SPEED").remove("CAR_MAX_SPEED").apply();
            }


        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - clearPrevSessionPrefAndConstants - MainActivity", CCDTDiagApp.getAppContext());
        }
    }



    private void updateViews() {
        // Reached only from paths where permissions were found granted, and each call repeats the
        // whole session setup. The car type is reset to LiG with selection disabled before car
        // details and tags are loaded. continueToApp comes last because it may start
        // ConnectActivity and finish this one.
        clearPrevSessionPrefAndConstants();
        AppConstant.CARTYPE = "LiG";
        AppConstant.isCartypeEnabled = false;
        DST.getInstance();
        InitializeConstantVariable.CarDetails("DiagAppUI-DataIDMap.json");
        StorageUtil storageUtil = new StorageUtil(getApplicationContext());
        storageUtil.createCCDTLogFolders();
        InternetUtility.updateBasedOnAppInstalledFreshOrLatestOrSame(getApplicationContext());
        checkLanguage();
        loadTimeZoneList();
        assignVehicleTag();
        // The stored final version string is cleared and logging is switched on for the new
        // session.
        PrefManager.setStringDefaults("finalVersionString",null,  getApplicationContext());
        PrefManager.enableLogging(true,CCDTDiagApp.getAppContext());
        continueToApp();


    }

    private void loadTimeZoneList() {
        try {
            ArrayList TimezoneList = DST.getAllZone();
            AppUtility.setDefaultsArrList("DSTtimezonelist", new ArrayList<>(TimezoneList), getApplicationContext());
            // The subscribe periodicity is stored as text. A non-numeric value makes parseInt
            // throw NumberFormatException, which is caught and logged, and car_status_res is then
            // not reset to -1 because that step comes after.
            String periodicity = AppUtility.SettingsKeyValue("Updated Time", "Subscribe periodicity");
            AppConstant.PERIODICITY = Integer.parseInt(periodicity);
            PrefManager.setIntDefaults("car_status_res", -1, CCDTDiagApp.getAppContext());
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()) + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - loadTimeZoneList - MainActivity", CCDTDiagApp.getAppContext());
        }
    }

    private void buildAlertMessageNoGps() {
        // Has only an Enable button, which opens the location settings and sets isIntentCalled so
        // the check reruns on return.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.enableLocation))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        isIntentCalled = true;
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void farwardToNextPage() {
        // Goes through checkingAndInformAboutPlayStoreUpdate, which opens ConnectActivity.
        checkingAndInformAboutPlayStoreUpdate();
    }

    // Flags the app when the last access with internet is older than STALENESS_DAYS
    private void checkNotAccessedInternetForLong() {
        long now = System.currentTimeMillis();
        long oldTime = PrefManager.getLongDefault("lastAccessedWithInternet", getApplicationContext());
        if (oldTime != -1 && (now - oldTime) > AppConstant.STALENESS_DAYS * 24L * 60 * 60 * 1000) {
            PrefManager.setBooleanDefaults("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", true, getApplicationContext());

        }
    }

    private void checkingAndInformAboutPlayStoreUpdate() {
        try {

            // If starting ConnectActivity throws, the error is logged and the user stays on this
            // screen.
            connectToBluetooth();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
    }

    private void showPlayStoreWarning(String message) {

        new CCDTAlertDialog(MainActivity.this)
                .builder()
                    .setTitle(getResources().getString(R.string.warning))
                    .setMessage(message)
                .setNegativeBtnText(getResources().getString(R.string.ccdt_update_remind_btn))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(getResources().getString(R.string.ccdt_update_btn))
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.red)
                //custom Icon
                .setTitleIcon(R.drawable.fault,CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked((view) ->
                {
                    isIntentCalled = true;
                    InternetUtility.callPlayStoreApp(MainActivity.this);

                }).OnNegativeClicked((view) ->
                {
                    PrefManager.setBooleanDefaults("IS_VEHICLE_UPDATE_FEATURE_DISABLE", true, CCDTDiagApp.getAppContext());
                    connectToBluetooth();

                }).build();
    }

    private boolean checkPermissions() {

        List<String> permissionsNeeded = new ArrayList<>();

        List<String> permissionsList = new ArrayList<>();
        // API 30 and below ask for both location permissions. API 31 and above ask for the three
        // Bluetooth permissions instead, plus POST_NOTIFICATIONS from API 33.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            permissionsList.add(Manifest.permission.BLUETOOTH);
            permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // Only missing permissions are requested. For example, on API 33 with the three Bluetooth
        // permissions already granted, the request holds POST_NOTIFICATIONS alone.
        for (String p : permissionsList) {
            int resultPermission = ContextCompat.checkSelfPermission(this, p);
            if (resultPermission != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(p);

        }

        if (!permissionsNeeded.isEmpty()) {
            // Returning false means a system prompt is now pending. Its answer arrives in
            // onRequestPermissionsResult with request code 10.
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), MULTIPLE_PERMISSIONS);
            return false;
        } else {
            return true;
        }
    }

    private void checkLanguage() {

        try {
            // Only Spanish is kept as a device language; any other language falls back to English.
            String language = Locale.getDefault().getLanguage();
            if (language.equals("es")) {
                setLocale("es");
            } else {
                setLocale("en");
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - LanguageSettings - MainActivity", CCDTDiagApp.getAppContext());
        }
    }

    private void setLocale(String language) {
        // Changes the process-wide default locale and the base context's resources, so strings
        // loaded afterwards use the chosen language.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    private void connectToBluetooth() {
        Intent connectIntent = new Intent(MainActivity.this, ConnectActivity.class);
        startActivity(connectIntent);
        finish();
    }

    private void assignVehicleTag() {
        try {
            // SWimage.json supplies VehicleTag, EnggFileTag and DongleTag lists. Tags are read by
            // position, so the VehicleTag order must match the nine assignments below, index 0
            // through 8.
            HashMap swImageMap = InitializeConstantVariable.CarTypeSwImages(getApplicationContext(), "SWimage.json");

            Vector<?> vehicleTags = (Vector<?>) swImageMap.get("VehicleTag");

            // If VehicleTag has fewer than nine entries, the index error is caught once the
            // earlier tags are set. The remaining vehicle tags, the engineering tag and the dongle
            // tag keep their previous values. A missing key gives a NullPointerException with the
            // same effect.
            AppConstant.LionGolf_Tag = vehicleTags.get(0).toString();
            AppConstant.LionGolfN2_Tag = vehicleTags.get(1).toString();
            AppConstant.FLAGolf_Tag = vehicleTags.get(2).toString();
            AppConstant.Tabasco_Tag = vehicleTags.get(3).toString();
            AppConstant.LiUtil7000Wh_Tag = vehicleTags.get(4).toString();
            AppConstant.CRU_LA_Tag = vehicleTags.get(5).toString();
            AppConstant.Consumer_Briggs_Tag = vehicleTags.get(6).toString();
            AppConstant.CRU_LI_Tag = vehicleTags.get(7).toString();
            AppConstant.BAS_Tag = vehicleTags.get(8).toString();

            Vector<?> enggFileTags = (Vector<?>) swImageMap.get("EnggFileTag");
            AppConstant.EnggFile_Tag = enggFileTags.get(0).toString();

            Vector<?> dongleTags = (Vector<?>) swImageMap.get("DongleTag");
            AppConstant.DongleUpdate_Tag = dongleTags.get(0).toString();

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - assignVehicleTag - MainActivity", CCDTDiagApp.getAppContext());
        }
    }

   private void alertToAllowPermission() {
        showDialogOK(getResources().getString(R.string.permissionrequest),
                (dialog, which) -> {
                    // Only the positive button re-requests the missing permissions, and the dialog
                    // cannot be dismissed any other way.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            checkPermissions();
                            break;
                    }
                });
    }

    private void alertToAllowPermissionIntent(){
        new CCDTAlertDialog(MainActivity.this)
                .builder()
                    .setTitle(getResources().getString(R.string.allow_permission))
                    .setMessage(getString(R.string.allow_perm_msg ))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(getResources().getString(R.string.ok ))
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.red)
                //custom Icon
                .setTitleIcon(R.drawable.fault,CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked((view)->{
                    // Opens this package's system details page, where permissions can be granted
                    // by hand. isIntentCalled makes onResume recheck when the user comes back.
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    i.setData(uri);
                    startActivity(i);
                    isIntentCalled=true;
                })
               .build();
    }

    private void checkBluetoothLocationPermission() {
        // Below API 23, checkPermissions alone decides, and setup runs only if it reports every
        // permission granted.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                // On API 23 to 30 only ACCESS_COARSE_LOCATION gates the flow. Once two denials are
                // counted, the settings dialog replaces the system prompt.
                if (ApiModelHelper.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    isPermissionsGranted = false;
                    if (PrefManager.getPrefManager(getApplicationContext()).getDeniedCount()>= 2) {
                        alertToAllowPermissionIntent();
                    } else {
                        checkPermissions();
                    }
                }else {
                    // Granted: the counter resets so that a later denial starts again from zero.
                    PrefManager.getPrefManager(getApplicationContext()).setDeniedCount(0);
                    isPermissionsGranted = true;
                    updateViews();
                }
            } else {

                // On API 31 and above only BLUETOOTH_SCAN is checked here. When it is granted,
                // setup runs without a request for the other permissions that checkPermissions
                // would cover.
                if(ApiModelHelper.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
                    isPermissionsGranted = false;
                    if (PrefManager.getPrefManager(getApplicationContext()).getDeniedCount()>= 2) {
                        alertToAllowPermissionIntent();
                    } else {
                        checkPermissions();
                    }
                }else {
                    PrefManager.getPrefManager(getApplicationContext()).setDeniedCount(0);
                    isPermissionsGranted = true;
                    updateViews();
                }

            }
        } else {
            if (checkPermissions()) {
                isPermissionsGranted = true;
                updateViews();
            }

        }

    }


}
