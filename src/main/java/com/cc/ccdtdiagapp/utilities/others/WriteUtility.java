/*
 * Supports the configuration-writing screens: it loads JSON from app assets, turns spinner choices
 * into integer codes, and checks typed speed and SOC values. Asset text is parsed into nested
 * HashMap and List structures. readAllConfigSpinnerValuesPositionToMap then keeps only the
 * write-config entry for the current AppConstant.CARTYPE. onItemSelectedFromSpinner turns a
 * spinner's display text into the integer code stored under its setting label.
 * getAssignedSpinnerKey later maps those labels to shorter key names. The validators check
 * EditText input against limits, show a centered toast, and either delete the last character or
 * clear the field.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteUtility {
    /**
     * Public static maps shared by every caller for the life of the process. Nothing in this class
     * clears them, so entries persist across screens until a caller removes them.
     */
    public static HashMap<String, String> editTextItems = new HashMap<String, String>();
    public static HashMap<String, Integer> spinnerItems = new HashMap<String, Integer>();
    public static HashMap<String, Integer> spinnerValues = new HashMap<String, Integer>();
    public static HashMap<String, String> timerItems = new HashMap<String, String>();
    public static HashMap<String, Object> savedValMap = new HashMap<>();
    public static final String Economy = "Economy";
    public static final String Normal = "Normal";
    public static final String Sport = "Sport";
    /**
     * The two km limits appear only in the reverse-speed error toast when the unit is Km. The mph
     * limits below feed the actual comparison and are converted first.
     */
    private static final double MAX_REVERSE_SPEED_MAX_LIMIT_IN_KM = 12.2;
    private static final double MAX_REVERSE_SPEED_MIN_LIMIT_IN_KM = 0.2;
    private static final double MAX_REVERSE_SPEED_MAX_LIMIT = 7.6;
    private static final double MAX_REVERSE_SPEED_MIN_LIMIT = 0.1;
    private static final double MAX_LOW_SOC_RANGE = 25;
    private static final double MIN_LOW_SOC_RANGE = 0;

    /**
     * Builds the File object for a fault-data JSON named "<serial>_<yyyyMMdd-HHmm>.json" under the
     * app's faultData folder, falling back to a fixed serial when none is stored. The serial comes
     * from the supplied context's preferences, but the directory comes from the application
     * context. Only the File object is created; nothing is written to disk here.
     */
    public static File FaultFileLocation(Context context) {

        String carSerialNo;
        carSerialNo = PrefManager.getStringDefault("CarSerialNo", context);

        if (carSerialNo == null) {
            carSerialNo = "AN12340456";
        }
        String fileName = carSerialNo +"_"+ getCurrentTimeStamp();
        return new File (CCDTDiagApp.getAppContext().getFilesDir(), "/faultData/" +"/"+ fileName + ".json");
    }

    /**
     * Uses the default locale and time zone at minute resolution. Two fault files built within the
     * same minute for the same serial therefore get the same name.
     */
    public static String getCurrentTimeStamp(){
        return new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date());
    }

    /**
     * Reads a whole asset from the folder named after the current car type, such as
     * "<CARTYPE>/<fileName>", into a UTF-8 string. On IOException it logs and returns null.
     */
    private static String loadJSONFromAsset(String fileName) {
        String json = null;
        try {
            Context context = CCDTDiagApp.getAppContext();
            InputStream is = context.getAssets().open(AppConstant.CARTYPE +"/"+fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
            is.close();
        } catch (IOException ex) {
            Log.e("CCDT Error-->","load json from Asset -->"+ex);
        }
        return json;
    }
    /**
     * Same read as loadJSONFromAsset, but the path is taken from the asset root with no car-type
     * folder, and the caller supplies the context.
     */
    public static String loadJSONFromAssetCommon(Context context,String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
            is.close();
        } catch (IOException ex) {
            Log.e("CCDT Error-->","load json from Asset -->"+ex);
        }
        return json;
    }

    /**
     * Any failure, including a null string from a failed load, is caught and logged. The caller
     * then gets an empty JSONObject rather than null, so lookups on it fail at the key level
     * instead.
     */
    public static JSONObject ReadJSONObject(String fileName) {
        JSONObject subscribeData = new JSONObject();
        try {
            String loadedJSONFromAsset = loadJSONFromAsset(fileName);
            subscribeData = new JSONObject(loadedJSONFromAsset);
        } catch (Exception ex) {
            Log.e("CCDT :: ","Exception --->"+ex);
        }
        return subscribeData;
    }
    /**
     * Replaces every span from a start marker to the next end marker. When subStart or subEnd is
     * true, that marker is dropped too; otherwise it is kept around the replacement. Example:
     * input "a[x]b[y]", start "[", end "]", both flags false, replace "Z". The first pass gives
     * "a[Z]b[y]" and the second gives "a[Z]b[Z]".
     */
    public static String replaceBetweenWithoutRegex(String input, String start, String end, boolean subStart, boolean subEnd, String replace) {
        String result = input;
        int startIndex = result.indexOf(start);

        while (startIndex != -1) {
            // The end marker is searched from one character past the start marker's position, so
            // an end marker equal to the start marker does not match itself.
            int endIndex = result.indexOf(end, startIndex + 1);

            // A start marker with no end marker after it stops the loop, and the rest of the text
            // stays unchanged.
            if (endIndex == -1) {
                break;
            }

            String subStartResult = subStart ? result.substring(0, startIndex) : result.substring(0, startIndex + start.length());
            int statementEndIndex = subEnd ? (endIndex + end.length()) : endIndex;
            String subEndResult = result.substring(statementEndIndex);

            result = subStartResult + replace + subEndResult;

            // Resumes searching past the text just inserted and any kept end marker. In the example
            // the second search starts at 2+1+1 = 4 and finds "[" at 5.
            startIndex = result.indexOf(start, subStartResult.length() + replace.length() + (subEnd ? 0 : end.length()));
        }

        return result;
    }
    public static JSONObject ReadJSONcarSWObject(Context context,String fileName) {
        JSONObject subscribeData = new JSONObject();
        try {
            String loadedJSONFromAsset = loadJSONFromAssetCommon(context,fileName);
            subscribeData = new JSONObject(loadedJSONFromAsset);
        } catch (Exception ex) {
            Log.e("CCDT :: ","Exception --->"+ex);
        }
        return subscribeData;
    }
    /**
     * The master config's top level is keyed by car family, and only the entry matching the
     * current CARTYPE is filtered and returned. The result is an empty map when parsing fails or
     * no family key matches.
     */
    public static HashMap<String, Object> readAllConfigSpinnerValuesPositionToMap(String MasterConfigJson){
        HashMap<String,Object>mapJSON= null;
            HashMap<String, Object> writeConfigMap = new HashMap<>();
        try {
            JSONObject jsonSubObject = new JSONObject(MasterConfigJson);
            mapJSON = jsonToMap(jsonSubObject);
        } catch (JSONException e) {
            FileWrite.Log(e.getMessage()+ FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        if (mapJSON == null) {
            return writeConfigMap;
        }
        for ( Map.Entry<String, Object> entry : mapJSON.entrySet()) {
            String key=entry.getKey();
            // Each top-level value is expected to be a JSON object, which toMap turns into a
            // HashMap. The unchecked cast does not verify that its inner values are Strings.
            HashMap<String, String> map = (HashMap<String, String>)entry.getValue();
            if(key.equals("CCDT-LiG") && AppConstant.CARTYPE.equals(AppConstant.LionGolf)){
                writeConfigMap = assignToWriteConfig(map);
                break;
            }else if(key.equals("CCDT-LiGN2") && AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)){
                writeConfigMap = assignToWriteConfig(map);
                break;
            }
            else if(key.equals("CCDT-FLA") && AppConstant.CARTYPE.equals(AppConstant.FLAGolf)){
                writeConfigMap = assignToWriteConfig(map);
                break;
            }
            else if(key.equals("CCDT-Vanguard") && AppConstant.CARTYPE.equals(AppConstant.Tabasco)){
                writeConfigMap = assignToWriteConfig(map);
                break;
            }
        }
        return writeConfigMap;
    }

    /**
     * JSONObject.NULL is the org.json sentinel for a JSON null; it yields an empty map instead of
     * being converted.
     */
    public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }
    /**
     * Copies only the listed write-config keys whose values are non-null. Any other key in the
     * source, and any listed key that is missing, is left out. A JSON null stored by toMap is the
     * JSONObject.NULL sentinel, which is non-null, so it is copied.
     */
    public static HashMap<String, Object> assignToWriteConfig(HashMap<String,String> configMap){
        HashMap<String, Object> assignedWriteConfig=new HashMap<>();
        if(configMap.get("Maximum Speed") != null){
            assignedWriteConfig.put("Maximum Speed",configMap.get("Maximum Speed"));
        }
        if(configMap.get("Maximum_Reverse_Speed") != null){
            assignedWriteConfig.put("Maximum_Reverse_Speed",configMap.get("Maximum_Reverse_Speed"));
        }
        if(configMap.get("Pedal Up") != null){
            assignedWriteConfig.put("Pedal Up",configMap.get("Pedal Up"));
        }
        if(configMap.get("Wheel RPM to MPH") != null){
            assignedWriteConfig.put("Wheel RPM to MPH",configMap.get("Wheel RPM to MPH"));
        }
        if(configMap.get("Performance Profile") != null){
            assignedWriteConfig.put("Performance Profile",configMap.get("Performance Profile"));
        }
        if(configMap.get("DC-DC Converter") != null){
            assignedWriteConfig.put("DC-DC Converter",configMap.get("DC-DC Converter"));
        }
        if(configMap.get("Horn") != null){
            assignedWriteConfig.put("Horn",configMap.get("Horn"));
        }
        if(configMap.get("Head lights") != null){
            assignedWriteConfig.put("Head lights",configMap.get("Head lights"));
        }
        if(configMap.get("Turn Signals") != null){
            assignedWriteConfig.put("Turn Signals",configMap.get("Turn Signals"));
        }
        if(configMap.get("Hazard Switch") != null){
            assignedWriteConfig.put("Hazard Switch",configMap.get("Hazard Switch"));
        }
        if(configMap.get("Brake Lights") != null){
            assignedWriteConfig.put("Brake Lights",configMap.get("Brake Lights"));
        }
        if(configMap.get("Logo Light") != null){
            assignedWriteConfig.put("Logo Light",configMap.get("Logo Light"));
        }
        if(configMap.get("DRL") != null){
            assignedWriteConfig.put("DRL",configMap.get("DRL"));
        }
        if(configMap.get("Body Builder Relay") != null){
            assignedWriteConfig.put("Body Builder Relay",configMap.get("Body Builder Relay"));
        }
        if(configMap.get("Visage Control") != null){
            assignedWriteConfig.put("Visage Control",configMap.get("Visage Control"));
        }
        if(configMap.get("Start Of Charge Beep Count") != null){
            assignedWriteConfig.put("Start Of Charge Beep Count",configMap.get("Start Of Charge Beep Count"));
        }
        if(configMap.get("SOC Display") != null){
            assignedWriteConfig.put("SOC Display",configMap.get("SOC Display"));
        }
        if(configMap.get("Car Time Zone") != null){
            assignedWriteConfig.put("Car Time Zone",configMap.get("Car Time Zone"));
        }
        if(configMap.get("OffPeak Charging mode") != null){
            assignedWriteConfig.put("OffPeak Charging mode",configMap.get("OffPeak Charging mode"));
        }
        if(configMap.get("OffPeak Charging Start Time") != null){
            assignedWriteConfig.put("OffPeak Charging Start Time",configMap.get("OffPeak Charging Start Time"));
        }
        if(configMap.get("OffPeak Charging End Time") != null){
            assignedWriteConfig.put("OffPeak Charging End Time",configMap.get("OffPeak Charging End Time"));
        }
        if(configMap.get("Timeout: Key In Run") != null){
            assignedWriteConfig.put("Timeout: Key In Run",configMap.get("Timeout: Key In Run"));
        }
        if(configMap.get("Timeout: Key in Accessory") != null){
            assignedWriteConfig.put("Timeout: Key in Accessory",configMap.get("Timeout: Key in Accessory"));
        }
        if(configMap.get("Timeout: Key off lighting") != null){
            assignedWriteConfig.put("Timeout: Key off lighting",configMap.get("Timeout: Key off lighting"));
        }
        if(configMap.get("SOC charge Limit") != null){
            assignedWriteConfig.put("SOC charge Limit",configMap.get("SOC charge Limit"));
        }
        if(configMap.get("Display") != null){
            assignedWriteConfig.put("Display",configMap.get("Display"));
        }

        return assignedWriteConfig;
    }


    /**
     * Recursively converts a JSONObject: nested objects become HashMaps, arrays become Lists, and
     * other values such as numbers, booleans and JSONObject.NULL stay as they are. Example:
     * {"a":[1,{"b":2}]} becomes a map with a = [1, {b=2}].
     */
    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Array counterpart of toMap, keeping element order and recursing into nested arrays and
     * objects the same way.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }
    /**
     * Records one spinner choice in spinnerValues as an integer code. Live events take the key
     * from the view's tag and the text from the adapter. Replayed choices (isPreviousSelection)
     * take both from keyString and valString. Position 0 is the placeholder and removes the key
     * instead of storing one. Some cases write extra keys or overwrite other settings, so the
     * order in which selections are handled matters.
     */
    public static void onItemSelectedFromSpinner(AdapterView<?> parent, int position, Spinner spinner, HashMap<String,Integer>spinnerValues, boolean isPreviousSelection, String keyString, String valString) {
        try {
            String key = !isPreviousSelection ? parent.getTag().toString() : keyString;
            int socDisplayValue, motionModeValue, val, drlChoice;
            if (position != 0) {
                String selectedText = !isPreviousSelection ? (String) parent.getItemAtPosition(position) : valString;
                switch (key) {
                    case "Wheel RPM to MPH":
                        // The stored value comes from the defaults list entry at the same
                        // position, using only the text between "[" and "]". This holds even when
                        // replaying, so position must line up with that list. Example: an entry
                        // like "... [12.5]" passes "12.5" to the factor-hundred conversion.
                        val = AppUtility.StringIntoMultipleFactorHundred(StringUtils.substringBetween(String.valueOf(AppUtility.getDefaultsArrList(key,CCDTDiagApp.getAppContext()).get(position)), "[", "]"));
                        spinnerValues.put(key, val);
                        break;
                    case "Car Time Zone":
                        // One zone choice writes several keys: every key returned by
                        // DST.ZoneDetails except the IANA name, each with its own integer from
                        // DST.getZoneIntValue.
                        String zone = !isPreviousSelection ? spinner.getSelectedItem().toString() : valString;
                        JSONObject zoneDetails = DST.ZoneDetails(zone);
                        for (Iterator<String> it = zoneDetails.keys(); it.hasNext(); ) {
                            String zoneKey = it.next();
                            if (!zoneKey.contains("IANA Zone")) {
                                spinnerValues.put(zoneKey, DST.getZoneIntValue(zone, zoneKey));
                            }
                        }
                        break;
                    case "SOC charge Limit":
                        // Expects text like "80 %", which is stored as 80. Text without the " %"
                        // suffix fails parseInt, lands in the catch below, and stores nothing.
                        val = Integer.parseInt(selectedText.replace(" %",""));
                        spinnerValues.put(key, val);
                        break;
                    case "Timeout: Key In Run":
                    case "Timeout: Key in Accessory":
                    case "Timeout: Key off lighting":
                    case "Horn Timeout- Key off":
                        // "Disable" stores 0; other labels become milliseconds, for example "1:30
                        // min" becomes 90000. An unknown label yields "", whose parseInt failure
                        // is logged and leaves the key unchanged.
                        val = selectedText.equals("Disable") ? 0 : Integer.parseInt(timeoutDataWriteInterpretation(selectedText));
                        spinnerValues.put(key, val);
                        break;
                    case "SOC Display":
                        // Only the two known labels are stored; any other text keeps whatever
                        // value was there before.
                        socDisplayValue = SOCSpinnerValue(selectedText);
                        if (socDisplayValue != -1) {
                            spinnerValues.put(key, socDisplayValue);
                        }
                        break;
                    // The code is stored under "Active Display", not "Display". The codes 0 to 3
                    // follow the order in which assignDisplayValue lists the options after its
                    // placeholder. An unknown label stores nothing.
                    case "Display":
                        switch (selectedText) {
                            case "Text Gauge":
                                val = 0;
                                break;
                            case "BSI":
                                val = 1;
                                break;
                            case "Graphical Gauge":
                                val = 2;
                                break;
                            case "7\" Touch Screen":
                                val = 3;
                                break;
                            default:
                                val = -1;
                                break;
                        }
                        switch (val) {
                            case 0:
                                spinnerValues.put("Active Display", 0);
                                break;
                            case 1:
                                spinnerValues.put("Active Display", 1);
                                break;
                            case 2:
                                spinnerValues.put("Active Display", 2);
                                break;
                            case 3:
                                spinnerValues.put("Active Display", 3);
                                break;
                        }
                        break;
                    // Any text other than "Enable" stores 0. Both spellings of the headlight label
                    // are accepted.
                    case "DC-DC Converter":
                    case "Horn":
                    case "Head Lights":
                    case "Head lights":
                    case "Turn Signals":
                    case "Hazard Switch":
                    case "Brake Lights":
                    case "Logo Light":
                    case "Visage Control":
                    case "Body Builder Relay":
                    case "Windshield Wiper":
                    case "Windshield Washer":
                    case "Audio Amplifier":
                    case "Windshield Defroster":
                    case "Reverse Camera":
                    case "Switched Acc Output":
                    case "Dash Accent Lights":
                    case "FT+ RFID Reader":
                        spinnerValues.put(key, selectedText.equals("Enable") ? 1 : 0);
                        break;
                    // Enabling stores 9 rather than the usual 1 for this setting.
                    case "DBR Resistance":
                        spinnerValues.put(key, selectedText.equals("Enable") ? 9 : 0);
                        break;
                    case "Accelerator Pedal Sensor":
                        spinnerValues.put(key, selectedText.equals("APPS") ? 1 : 0);
                        break;
                    // Anything other than the two speed labels stores 0.
                    case "Motion Mode":
                        switch (selectedText){
                            case "Speed-MPH":
                                motionModeValue = 1;
                                break;
                            case "Speed-KPH":
                                motionModeValue = 2;
                                break;
                            default:
                                motionModeValue = 0;
                        }
                        spinnerValues.put(key,motionModeValue);
                        break;
                    case "Pedal Up":
                        switch (selectedText) {
                            case "Soft":
                                val = 1;
                                break;
                            case "Firm":
                                val = 2;
                                break;
                            case "Off":
                                val = 0;
                                break;
                            default:
                                val = -1;
                        }
                        switch (val) {
                            case 0:
                                spinnerValues.put(key, 0);
                                break;
                            case 1:
                                spinnerValues.put(key, 1);
                                break;
                            case 2:
                                spinnerValues.put(key, 2);
                                break;
                        }
                        break;
                    // The ratio is stored multiplied by 100 as an integer, for example "14.85"
                    // becomes 1485. Other ratios store nothing.
                    case "Trans Axle Ratio":
                        switch (selectedText) {
                            case "12.32":
                                spinnerValues.put(key, 1232);
                                break;
                            case "14.85":
                                spinnerValues.put(key, 1485);
                                break;
                            case "16.99":
                                spinnerValues.put(key, 1699);
                                break;
                        }
                        break;
                    case "DRL":
                        // The text is read from the spinner itself, even when replaying, so
                        // spinner must be non-null and already show the choice.
                        String drlSelection = spinner.getSelectedItem().toString();
                        switch (drlSelection) {
                            case "Enabled - Vehicle moving":
                                drlChoice = 0;
                                break;
                            case "Enabled - Key on":
                                drlChoice = 1;
                                break;
                            case "Disable":
                                drlChoice = 2;
                                break;
                            default:
                                drlChoice = -1;
                                break;
                        }
                        // Both enabled modes set DRL to 1 and differ only in "DRL Mode" (0 or 1).
                        // Disable sets DRL to 0 and leaves any earlier "DRL Mode" value in the
                        // map.
                        switch (drlChoice) {
                            case 0:
                                spinnerValues.put("DRL Mode", 0);
                                spinnerValues.put("DRL", 1);

                                break;
                            case 1:
                                spinnerValues.put("DRL Mode", 1);
                                spinnerValues.put("DRL", 1);
                                break;
                            case 2:
                                spinnerValues.put("DRL", 0);
                                break;
                        }
                        break;
                    // This choice also overwrites "Motor Type" and "Trans Axle Ratio". It reads
                    // the spinner directly, like DRL. Enable stores motor 6 and ratio 1489.
                    // Disable stores motor 0 and ratio 1232 for a non-lifted Briggs consumer car,
                    // otherwise 1485.
                    case "Auto Park Brake":
                        String autoParkBrakeState = spinner.getSelectedItem().toString();
                        switch (autoParkBrakeState){
                            case "Enable":
                                spinnerValues.put(key, 1);
                                spinnerValues.put("Motor Type", 6);
                                spinnerValues.put("Trans Axle Ratio", 1489);
                                break;
                            case "Disable":
                                if(AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs) && AppConstant.isNonLiftedVanguardConsumer){
                                    spinnerValues.put(key, 0);
                                    spinnerValues.put("Motor Type", 0);
                                    spinnerValues.put("Trans Axle Ratio", 1232);
                                }else {
                                    spinnerValues.put(key, 0);
                                    spinnerValues.put("Motor Type", 0);
                                    spinnerValues.put("Trans Axle Ratio", 1485);
                                }
                                break;

                        }
                        break;
                    case "CRU AGM BatteryType":
                        switch (selectedText){
                            case "Trojan T1275":
                                spinnerValues.put(key, 5);
                                break;
                            case "Full River DC 150":
                                spinnerValues.put(key, 4);
                                break;
                            case "Trojan 31-AES":
                                spinnerValues.put(key, 20);
                                break;
                        }
                        break;
                    case "Motor Type":
                        switch (selectedText){
                            case "ACX3381":
                                spinnerValues.put(key, 0);
                                break;
                            case "ACX3672":
                                spinnerValues.put(key, 2);
                                break;
                            case "ACX3820":
                                spinnerValues.put(key, 4);
                                break;
                            case "ACX3896":
                                spinnerValues.put(key, 5);
                                break;
                            case "Other":
                                spinnerValues.put(key, 3);
                                break;
                            case "Mahle1121750":
                                spinnerValues.put(key, 6);
                                break;
                            case "Dana20033":
                                spinnerValues.put(key, 1);
                            break;
                        }
                        break;
                    // Other keys store a list index. Live events store position - 1, dropping the
                    // placeholder slot. Replays look up valString in the defaults list and store
                    // its index, falling back to position - 1 when it is not found. Example:
                    // defaults ["Low","High"] with "High" gives 1 either way, as long as the
                    // spinner shows a placeholder followed by that list.
                    default:
                    if(isPreviousSelection) {
                        int storedPosition = position - 1;
                        ArrayList<Object> defaultList = AppUtility.getDefaultsArrList(key, CCDTDiagApp.getAppContext());
                        for (int i = 0; i < defaultList.size(); i++) {
                            if (defaultList.get(i).toString().equals(selectedText)) {
                                storedPosition = i;
                                break;
                            }
                        }
                        spinnerValues.put(key, storedPosition);
                        break;
                    }else {
                        spinnerValues.put(key, position - 1);
                        break;
                    }

                }
            } else {
                // Clearing the time zone removes every key whose name contains "Zone" or "DST",
                // covering the several keys the zone case may have written.
                if (key.equals("Car Time Zone")) {
                    for (Map.Entry<String, Integer> entry : WriteUtility.spinnerValues.entrySet()) {
                        String keyVal = entry.getKey();
                        if (keyVal.contains("Zone") || keyVal.contains("DST")) {
                            spinnerValues.remove(keyVal);
                        }
                    }
                } else {
                    spinnerValues.remove(key);
                }

            }
        }catch (Exception ex){
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
    }

        /**
         * Reads an asset from the root. Unlike loadJSONFromAssetCommon, it logs failures through
         * FileWrite and returns null explicitly.
         */
        public static String getJsonFromAssets(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            return null;
        }
    }

    /**
     * Builds a reverse index from register number to subscribed signal name, read from CCDT >
     * DataID > subscribedata. If two signals share a register, the one iterated later wins. On any
     * failure, the entries collected so far are returned, possibly none.
     */
    public static HashMap<Integer, String> getSubscribeParams() {
            HashMap<Integer, String> params = new HashMap<>();
            try {
                JSONObject subscribeData = new JSONObject(FileWrite.loadJSONFromAssetCommon("CCDT_SubscribeData.json"))
                        .getJSONObject("CCDT")
                        .getJSONObject("DataID")
                        .getJSONObject("subscribedata");
                for (Iterator<String> it = subscribeData.keys(); it.hasNext();) {
                    String key = it.next();
                    int register = subscribeData.getJSONObject(key).getInt("Register");
                    params.put(register, key);
                }
            }catch (NullPointerException nex){
                FileWrite.Log(nex.getMessage()+FileWrite.limitStackTrace(nex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            }
            catch (Exception ex) {
                Log.e("CCDT", "Exception -->"+ex);
            }
            return params;
        }

    /**
     * Converts each element with toString, so the array keeps the list's order and size.
     */
    public static String[] convertArrayListToStringArray(ArrayList<Object>arr){
        String[] str=new String[arr.size()];
        for (int i=0;i<arr.size();i++){
            str[i]= arr.get(i).toString();
        }
        return str;
    }

    /**
     * Maps a UI setting label to the shorter key name used elsewhere. For example, "Active
     * Display" (written by the Display case above) becomes "Display". Labels with no case come
     * back unchanged.
     */
    public static String getAssignedSpinnerKey(String key){
        switch (key){
            case "Trans Axle Ratio":
                key="TransAxleRatio";
                break;
            case "SOC charge Limit":
                key="UserSoc";
                break;
            case "Logo Light":
                key="LogoLight";
                break;
            case "DC-DC Converter":
                key="DCDCConverter";
                break;
            case "Performance Profile":
                key="PerformanceProfile";
                break;
            case "Turn Signals":
                key="TurnSignals";
                break;
            case "Brake Lights":
                key="BrakeLights";
                break;
            case "Visage Control":
                key="VisageControl";
                break;
            case "Accelerator Pedal Sensor":
                key="AccPedalSensor";
                break;
            case "Active Display":
                key="Display";
                break;
            case "Pedal Up":
                key="PedalUp";
                break;
            case "DRL Mode":
                key="ActiveDRL";
                break;
            case "OffPeak Charging mode":
                key="ChargingMode";
                break;
            case "SOC Display":
                key="ActiveMode";
                break;
            case "Timeout: Key in Accessory":
                key="TimeoutKIA";
                break;
            case "Body Builder Relay":
                key="BodyBuilderRelay";
                break;
            case "Hazard Switch":
                key="HazardSwitch";
                break;
            case "Timeout: Key In Run":
                key="TimeoutKIR";
                break;
            case "Head lights":
                key="Headlights";
                break;
            case "Start Of Charge Beep Count":
                key="ChargeBeepCount";
                break;
            case "Timeout: Key off lighting":
                key="TimeoutKOL";
                break;
            case "Wheel RPM to MPH":
                key="RPHMPH";
                break;
            default:
                break;
        }
        return key;
    }
    /**
     * For Briggs consumer cars, the non-lifted flag is checked before the lifted flag, and only
     * when neither is set does the stored vehicle type decide. For LionGolfN2 and FLAGolf, the
     * type is looked up in that family's lifted list. Every other car type is not lifted.
     */
    public static boolean isLiftedVehicle(){
        boolean isLifted;
        String vt=PrefManager.getStringDefault("VehicleType", CCDTDiagApp.getAppContext());
        if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs)){
            if (AppConstant.isNonLiftedVanguardConsumer){
                isLifted = false;
            }else if (AppConstant.isLiftedVanguardConsumer){
                isLifted = true;
            }else{
                isLifted = AppConstant.liftedVanguardConsumerVT.contains(vt);
            }
        }else if (AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
            isLifted=AppConstant.liftedLGGen2VT.contains(vt);
        } else if (AppConstant.CARTYPE.equals(AppConstant.FLAGolf)) {
            isLifted=AppConstant.liftedFLAVT.contains(vt);
        }
        else {
            isLifted = false;
        }
        return isLifted;
    }
    public static boolean isUtilityVehicle(){
        String vt=PrefManager.getStringDefault("VehicleType", CCDTDiagApp.getAppContext());
        // True only when the stored vehicle type is exactly one of these four codes; a missing
        // type gives false.
        return new ArrayList<>(Arrays.asList(new String[]{"EL", "EM", "ET", "EX"})).contains(vt);
    }
    //time out data set interpretation
    public static String timeoutDataWriteInterpretation(String value) {
        switch (value) {
            case "15s":
                return "15000";
            case "30s":
                return "30000";
            case "45s":
                return "45000";
            case "1:00 min":
                return "60000";
            case "1:15 min":
                return "75000";
            case "1:30 min":
                return "90000";
            case "1:45 min":
                return "105000";
            case "2:00 min":
                return "120000";
            case "5 min":
                return "300000";
            case "10 min":
                return "600000";
            case "15 min":
                return "900000";
            case "20 min":
                return "1200000";
            case "25 min":
                return "1500000";
            case "30 min":
                return "1800000";
            case "45 min":
                return "2700000";
            case "1:00 h":
                return "3600000";
            case "1:15 h":
                return "4500000";
            case "1:30 h":
                return "5400000";
            case "1:45 h":
                return "6300000";
            case "2:00 h":
                return "7200000";
            case "3:00 h":
                return "10800000";
            case "4:00 h":
                return "14400000";
            case "5:00 h":
                return "18000000";
            case "6:00 h":
                return "21600000";
            case "7:00 h":
                return "25200000";
            case "8:00 h":
                return "28800000";
            case "9:00 h":
                return "32400000";
            case "10:00 h":
                return "36000000";
            case "11:00 h":
                return "39600000";
            case "12:00 h":
                return "43200000";
        }
        return "";
    }

    /**
     * Returns -1 for any other label; callers treat that as "store nothing".
     */
    public static int SOCSpinnerValue(String spinnerValue){
        if(spinnerValue.equals("No SOC Display in Key On")){
            return 0;
        }else if(spinnerValue.equals("10% Increments")){
            return 10;}
        return -1;
    }

    /**
     * Returns "" when the key is absent. A key mapped to null makes requireNonNull throw, which is
     * logged and also returns "".
     */
    public static String fetchValFromPrefMap(HashMap<String,Object> storedItems, String key){
            String selectedItem="";
        try {
            if (storedItems.containsKey(key)) {
                selectedItem = Objects.requireNonNull(storedItems.get(key)).toString();
            }
        }catch (Exception e){
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return selectedItem;
    }

    //converting the data based on MPH and KMPH
    public static String applyUnitsOnLoadConfig(String val) {
        String distanceUnitPrefValue = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();
        // "KMPH" is tested first because it contains "MPH"; the reverse order would send km values
        // through the MPH branch.
        if(val.contains("KMPH") ) {
            if (distanceUnitPrefValue.equalsIgnoreCase("Miles") || distanceUnitPrefValue.equalsIgnoreCase("Mph")) {
                double kmphTOmph = AppUtility.kmphTOmph(Double.parseDouble(val.replaceAll("KMPH", "").replaceAll("\\s.*", "")));
                return "" + new DecimalFormat("##.#").format(kmphTOmph);
            }else {
                // When no conversion is needed, only the unit text is removed, so a space before
                // it stays in the returned value.
                val = val.replaceAll("KMPH", "");
            }
        } else if(distanceUnitPrefValue.equalsIgnoreCase("Km")){
               double mphTokmph = AppUtility.mphTOkmph(Double.parseDouble(val.replaceAll("MPH", "").replaceAll("\\s.*", "")));
               return "" + new DecimalFormat("##.#").format(mphTokmph);
           }else {
            val = val.replaceAll("MPH", "");
        }
        return val;
    }
    //Validating the entered Max Speed
    public static void maxSpeedValidation(String str, EditText editText) {
        SharedPreferences prefMap = PrefManager.getCarSpecificSharedPreManager();
        String minSpeed = prefMap.getString("CAR_MIN_SPEED","-1");
        String maxSpeed = prefMap.getString("CAR_MAX_SPEED","-1");
        try{
            // Stored limits and typed text may use a comma decimal separator, as produced by
            // locale-dependent formatting, so commas become dots before Double.parseDouble.
            if(minSpeed.contains(",")) {
                minSpeed= minSpeed.replaceAll(",", ".");
            }
            if(maxSpeed.contains(",")) {
                maxSpeed= maxSpeed.replaceAll(",", ".");
            }
            if(str.contains(",")) {
                str= str.replaceAll(",", ".");
            }
            // Pads a trailing dot so the regex accepts partial input, for example "12." becomes
            // "12.0". A lone "." is not padded and fails the regex, so nothing happens.
            if (str.length()> 1&&str.endsWith(".")) {
                str += 0;
            }
            if(str.equals(".0")){
                str="0";
            }
            if(str.length()>0 && str.matches("^(\\d+)(\\.\\d+)?$")){
                if(Double.parseDouble(str)>Double.parseDouble(maxSpeed)){
                    AppUtility.showToastAtCenter(R.string.maxForwardSpeedAlertMsg1, minSpeed + CCDTDiagApp.getAppContext().getString(R.string.maxForwardSpeedAlertMsg2) + maxSpeed
                            + " )",
                            Toast.LENGTH_SHORT,
                            Gravity.CENTER);
                    // Sending one DEL key event removes just the character that pushed the value
                    // over the limit, leaving the rest of the typed text.
                    final InputConnection ic = new BaseInputConnection(editText, true);
                    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
            }
        }
        catch (Exception e) {
            AppUtility.showToastAtCenter(R.string.maxForwardSpeedAlertMsg1, minSpeed + CCDTDiagApp.getAppContext().getString(R.string.maxForwardSpeedAlertMsg2) + maxSpeed
                            + " )",
                    Toast.LENGTH_SHORT,
                    Gravity.CENTER);
            editText.getText().clear();
        }
    }

    /**
     * Same flow as maxSpeedValidation, but with fixed bounds of 0 to 25. The regex allows an
     * optional sign and at most one decimal digit, so input like "12.55" fails it and is neither
     * checked nor rejected.
     */
    public static void rangeSOCValidation(String str, EditText editText) {
        String minSoc = "0";
        String maxSoc = "25";
        try{
            if (str.endsWith(".")) {
                str += 0;
            }
            if(str.length()>0 && str.matches("^[-+]?\\d+(\\.\\d)?$")){
                if(Double.parseDouble(str)>Double.parseDouble(maxSoc)){
                    AppUtility.showToastAtCenter(R.string.lowSOCAlertMsg1, minSoc + CCDTDiagApp.getAppContext().getString(R.string.maxForwardSpeedAlertMsg2) + maxSoc
                                    + " )",
                            Toast.LENGTH_SHORT,
                            Gravity.CENTER);
                    final InputConnection ic = new BaseInputConnection(editText, true);
                    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
            }
        }
        catch (Exception e){
            AppUtility.showToastAtCenter(R.string.lowSOCAlertMsg1, minSoc + CCDTDiagApp.getAppContext().getString(R.string.maxForwardSpeedAlertMsg2) + maxSoc
                            + " )",
                    Toast.LENGTH_SHORT,
                    Gravity.CENTER);
            editText.getText().clear();
        }
    }
    //Validating the entered Max Reverse speed
    public static void maxRevSpeedValidation(EditText editText) {
        try {
            String str = editText.getText().toString().trim();
            if(!str.isEmpty()){
            if (str.length()> 1&&str.endsWith(".")) {
                str += 0;
            }
            if(str.equals(".0")){
                str="0";
            }
            if(str.contains(",")) {
                str= str.replaceAll(",", ".");
            }
            if (str.matches("^(\\d+)(\\.\\d+)?$")){
                double enteredVal = Double.parseDouble(str);
                double maxLimit=MAX_REVERSE_SPEED_MAX_LIMIT;
                double minLimit;
                boolean isKm= PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit().equalsIgnoreCase("Km");
                if(isKm) {
                    minLimit=AppUtility.mphTOkmph(MAX_REVERSE_SPEED_MIN_LIMIT);
                    maxLimit=AppUtility.mphTOkmph(MAX_REVERSE_SPEED_MAX_LIMIT);
                }else{minLimit=MAX_REVERSE_SPEED_MIN_LIMIT;}
                // Both limits are rounded half-up to one decimal, so the comparison and the toast
                // use the same rounded numbers a user sees. For example, 7.6 stays 7.6.
                double roundMinLimit = new BigDecimal(minLimit).setScale(1, RoundingMode.HALF_UP).doubleValue();
                double roundMaxLimit = new BigDecimal(maxLimit).setScale(1, RoundingMode.HALF_UP).doubleValue();
                if(enteredVal>roundMaxLimit) {
                    AppUtility.showToastAtCenter(R.string.maxReverseSpeedAlertMsg1, roundMinLimit + CCDTDiagApp.getAppContext().getString(R.string.maxReverseSpeedAlertMsg2) + roundMaxLimit
                                    + " )",
                            Toast.LENGTH_SHORT, Gravity.CENTER);
                    final InputConnection ic = new BaseInputConnection(editText, true);
                    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    }
                }
            }
        } catch (Exception ex) {
            if(PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit().equalsIgnoreCase("Km")) {
                AppUtility.showToastAtCenter(R.string.maxReverseSpeedAlertMsg1, MAX_REVERSE_SPEED_MIN_LIMIT_IN_KM + CCDTDiagApp.getAppContext().getString(R.string.maxReverseSpeedAlertMsg2) + MAX_REVERSE_SPEED_MAX_LIMIT_IN_KM
                                + " )",
                        Toast.LENGTH_SHORT, Gravity.CENTER);
            }else{
                AppUtility.showToastAtCenter(R.string.maxReverseSpeedAlertMsg1, MAX_REVERSE_SPEED_MIN_LIMIT + CCDTDiagApp.getAppContext().getString(R.string.maxReverseSpeedAlertMsg2) + MAX_REVERSE_SPEED_MAX_LIMIT
                                + " )",
                        Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            editText.getText().clear();
        }
    }

    /**
     * Returns the adapter index whose item equals the stored value for title, or 0 (the
     * placeholder) when there is no value or no match. For the key-off lighting timeout, a stored
     * "30.0" is matched as "30s". A null tag or a non-ArrayAdapter adapter throws, is logged, and
     * returns 0.
     */
    public static int selectSpinnerItemByValue(Spinner spinner, HashMap<String, Object> map, String title) {
        try {
            int index = 0;
            String value = fetchValFromPrefMap(map,title);
            if (!value.isEmpty()) {
                ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
                spinner.getTag().toString();
                if (title.equals("Timeout: Key off lighting") && value.contains(".")) {
                    value = value.substring(0, value.indexOf(".")) + "s";
                }
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (Objects.requireNonNull(adapter.getItem(i)).equals(value)) {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return 0;
    }
    /**
     * key equal to "Disable" wins regardless of value. Otherwise, any value other than "Enabled -
     * Vehicle moving" is reported as "Enabled - Key on".
     */
    public static String readDRL(String key, String value) {
        String DRLVal = "";
        if (key.equals("Disable")) {
            DRLVal = "Disable";
        } else if (value.equals("Enabled - Vehicle moving")) {
            DRLVal = "Enabled - Vehicle moving";
        }else{
            DRLVal ="Enabled - Key on";
        }
        return DRLVal;
    }

    /**
     * Builds the Display spinner options with a placeholder at position 0, so position 0 clears
     * the setting. The order after it, Text Gauge, BSI, Graphical Gauge, 7" Touch Screen, matches
     * codes 0 to 3 in onItemSelectedFromSpinner. Briggs consumer and FLA cars get all four
     * options, LiUtil7000Wh gets three, and other car types get two.
     */
    public static ArrayList<String> assignDisplayValue(){
        ArrayList<String> displayList=new ArrayList<>();
        displayList.add("  --  ");
        displayList.add("Text Gauge");
        displayList.add("BSI");
        if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs) || AppConstant.CARTYPE.equals(AppConstant.FLAGolf)) {
            displayList.add("Graphical Gauge");
            displayList.add("7\" Touch Screen");
        }else if(AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)){
            displayList.add("Graphical Gauge");
        }
        return displayList;
    }
    /**
     * Returns its argument unchanged.
     */
    public  static String getPPFValue(String Val){
        return Val;
    }

    /**
     * Returns the same list instance it was given, without changing it.
     */
    public  static ArrayList<Object> setPPFValue(ArrayList<Object> ppfList){
        return ppfList ;
    }
}
