/*
 * Persists app settings in Android SharedPreferences across several files. The default preferences
 * file holds typed key-value helpers and flags, and small named files hold the units, a denied
 * counter and a delete status. A file per car type is chosen from AppConstant.CARTYPE, and custom
 * config lists get one file per key plus car type. Instance methods go through the Context held by
 * the object, while most static methods take a Context argument or use the application context
 * from CCDTDiagApp. Writes use either commit, which blocks until stored, or apply, which stores in
 * the background while updating the in-memory values at once.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PrefManager  {

    /**
     * Shared instance built on the first getPrefManager call; it keeps that call's Context, and
     * later calls return it whatever Context they pass.
     */
    private static PrefManager prefManager;
    Context context;


    public static PrefManager getPrefManager(Context context){
        if(prefManager == null){
            prefManager = new PrefManager(context);
        }
        return prefManager;
    }

    public PrefManager(Context context){
        this.context = context;
    }

    public void saveTempUnit(String temp){
        // Each unit lives in its own private file, apart from the default preferences, so clearing
        // one file leaves the other unit untouched.
        SharedPreferences preferences = context.getSharedPreferences("unitTempDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("temp", temp);
        editor.commit();
    }

    public void saveDistanceUnit(String distance){
        SharedPreferences preferences = context.getSharedPreferences("unitDistDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("distance", distance);
        editor.commit();
    }

    public String getTempUnit(){
        SharedPreferences preferences = context.getSharedPreferences("unitTempDetails", Context.MODE_PRIVATE);
        // Returns "Deg C" until saveTempUnit has stored a value; getDistanceUnit likewise falls
        // back to "Miles".
        return preferences.getString("temp", "Deg C");
    }

    public String getDistanceUnit(){
        SharedPreferences preferences= context.getSharedPreferences( "unitDistDetails", Context.MODE_PRIVATE);
        return preferences.getString("distance", "Miles");
    }


    /**
     * The matching get helpers return fixed values for an absent key: null for strings, 0 for
     * ints, -1 for longs and false for booleans, so a stored 0 or false reads the same as a
     * missing key.
     */
    public static void setStringDefaults(String key, String value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getStringDefault(String key, Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getString(key, null);
    }

    public static void setIntDefaults(String key, int value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getIntDefault(String key, Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getInt(key, 0);
    }

    public static void setLongDefaults(String key, long value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLongDefault(String key, Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getLong(key, -1);
    }

    public static void setBooleanDefaults(String key, boolean value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBooleanDefault(String key, Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }

    /**
     * Stores the bytes as Base64 text because SharedPreferences has no byte-array type;
     * getByteArrDefaults decodes with the same flag.
     */
    public static void setByteArrDefaults(String key, byte[] array, Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString(key, Base64.encodeToString(array, Base64.DEFAULT));
        editor.commit();
    }

    public static byte[] getByteArrDefaults(String key, Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // An absent key yields null rather than an empty array.
        String arrStr = prefs.getString(key, null);
        if (arrStr != null) {
            return Base64.decode(arrStr, Base64.DEFAULT);
        }
        return null;
    }

    /**
     * Gson serializes the list to JSON text stored under key in the car-type file from
     * getCarSpecificSharedPreManager; getConfigParams returns that JSON, or "" when absent.
     */
    public static void setConfigParams(String key, ArrayList<Object> value, Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(value);
        SharedPreferences preference = getCarSpecificSharedPreManager();
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, json);
        editor.commit();
    }

    public static void setCustomConfigParams(String key, ArrayList<Object> value, Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(value);
        // Both the file name and the key inside it are key plus AppConstant.CARTYPE, so key "abc"
        // with car type "X" uses key "abcX" in file "abcX"; getCustomConfigParams and
        // RemoveAllConfigparams build the same name to reach this data.
        SharedPreferences preference = context.getSharedPreferences(key + AppConstant.CARTYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key + AppConstant.CARTYPE, json);
        editor.commit();
    }

    public static String getConfigParams(String key, Context context) {
        SharedPreferences preference = getCarSpecificSharedPreManager();
        return preference.getString(key, "");
    }

    public static String getCustomConfigParams(String key, Context context) {
        SharedPreferences preference = context.getSharedPreferences(key + AppConstant.CARTYPE, Context.MODE_PRIVATE);
        return preference.getString(key + AppConstant.CARTYPE, "");
    }

    /**
     * Picks the file from AppConstant.CARTYPE on every call, so changing the car type redirects
     * later reads and writes: empty gives "CCDT-LiG" and "X" gives "CCDT-X". It uses the
     * application Context, so no caller Context is needed.
     */
    public static SharedPreferences getCarSpecificSharedPreManager() {
        String FilePath;
        if (AppConstant.CARTYPE.isEmpty()) {
            FilePath = "CCDT-LiG";
        } else {
            FilePath = "CCDT-" + AppConstant.CARTYPE;
        }
        SharedPreferences preference = CCDTDiagApp.getAppContext().getSharedPreferences(FilePath, Context.MODE_PRIVATE);
        return preference;
    }

    public static void RemoveAllConfigparams(String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(key + AppConstant.CARTYPE, Context.MODE_PRIVATE);
        // Clears every entry in the file for this key and car type, which holds only what
        // setCustomConfigParams wrote for that key.
        preferences.edit().clear().apply();
    }

    public static void enableLogging(boolean isEnable, Context context) {
        SharedPreferences.Editor preference = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preference.putBoolean("isEnable", isEnable);
        preference.apply();
    }

    public static boolean isLogEnabled(Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // Logging counts as enabled until enableLogging(false) has been stored.
        return preference.getBoolean("isEnable", true);
    }

    public static void setFinalizeSetting(boolean value) {
        // This flag and the log-memory flag below use the application Context and read back as
        // false until set.
        SharedPreferences.Editor preference = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext()).edit();
        preference.putBoolean("isFinalized", value);
        preference.apply();
    }

    public static boolean isFinalized() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext());
        return preference.getBoolean("isFinalized", false);
    }

    public static void setLogMemoryLimitExceeded(boolean value) {
        SharedPreferences.Editor preference = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext()).edit();
        preference.putBoolean("isLogMemoryExceeded", value);
        preference.apply();
    }

    public static boolean isLogMemoryExceeded() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext());
        return preference.getBoolean("isLogMemoryExceeded", false);
    }

    public void setDeniedCount(int count) {
        // Kept in its own "DeniedCount" file; getDeniedCount returns 0 before any save.
        SharedPreferences preferences = context.getSharedPreferences("DeniedCount", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("count", count);
        editor.commit();
    }

    public int getDeniedCount() {
        SharedPreferences preferences = context.getSharedPreferences("DeniedCount", Context.MODE_PRIVATE);
        return preferences.getInt("count", 0);
    }

    public void saveCCDTDeleteConfirmation(boolean status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("InitializeRedesign", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("deleteStatus", status);
        editor.apply();
    }

    /**
     * Reads the flag written by saveCCDTDeleteConfirmation, which is false until saved.
     */
    public boolean logFoderDeleted() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("InitializeRedesign", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("deleteStatus", false);
    }


    /**
     * The "updateFromMulticar" entry is true only when a nonzero "versionCode" is stored and
     * "redesignVersionCode" is still 0. Each call then stores the current version code as
     * "redesignVersionCode", so after a successful lookup later calls report false. Any exception
     * leaves the entry false.
     */
    public HashMap<String, Boolean> isInstallFromUpdate() {
        HashMap<String, Boolean> dataMap = new HashMap<>();
        dataMap.put("updateFromMulticar", false);
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int currentVersionCode = 0;

            try {
                // If the package lookup fails the code stays 0 and 0 is stored, so the next call
                // can report true again.
                currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            }

            // Both stored codes must be read before the write below replaces
            // "redesignVersionCode"; reading afterwards would hide the first-run case.
            int existingVersionCode = sharedPreferences.getInt("versionCode", 0);
            int redesignVersionCode =sharedPreferences.getInt("redesignVersionCode", 0);

            Log.i("isInstallFromUpdate","savedCode :" + existingVersionCode);
            Log.i("isInstallFromUpdate","redesignCode :" + redesignVersionCode);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext()).edit();
            editor.putInt("redesignVersionCode", currentVersionCode);
            editor.apply();


            // Example: stored versionCode 12 with redesignVersionCode 0 gives true; any nonzero
            // redesignVersionCode gives false.
            if(existingVersionCode != 0 && redesignVersionCode ==0 ){
                dataMap.put("updateFromMulticar", true);
            }
            else if(redesignVersionCode != 0){
                dataMap.put("updateFromMulticar", false);
            }

        } catch (Exception ignored) {
        }

        return dataMap;


    }

    /**
     * Parses the JSON with WriteUtility into a map and stores each value's toString text under its
     * key in the car-type file, so every value must be non-null; apply runs once per entry, each
     * time queuing the edits made so far.
     */
    public void saveCarConfigJsonValues(String carConfigJson) {
        HashMap<String, Object> dataMap = WriteUtility.readAllConfigSpinnerValuesPositionToMap(carConfigJson);

        SharedPreferences sharedPreferences = getCarSpecificSharedPreManager();
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            prefsEditor.putString(entry.getKey(), entry.getValue().toString());
            prefsEditor.apply();
        }
    }


}
