/*
 * Keeps the app's private files: it appends timestamped diagnostic log lines to files under
 * upgrade/ or subscribe/, reads JSON from assets or storage, unzips bundled archives and trims log
 * folders that grow too large. It also builds the fault data download file step by step, one
 * device response per call. doFaultsDownload handles DTC positions from 1 up to
 * AppConstant.TotalFaultList; position 1 creates the file, and the last position starts snapshot
 * requests that doSnapshotsDownload handles. Each response passes through
 * convertArrayOfFaultsToJsonObj and addJsonToFaultsDownloadFile. That method collects entries in
 * the static arrays and writes a whole array into the file under "FDD" at its closing entry.
 * Progress and the final result reach the UI as local broadcasts, and downloadStatus holds the
 * outcome.
 */
package com.cc.ccdtdiagapp.utilities.filehandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.ui.faults.FaultDataModel;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.DeviceInfo;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.WriteUtility;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;

public class FileWrite {
    private static final String TAG = "FileWrite";
    /**
     * The fault download file in progress. doFaultsDownload sets it at position 1, and
     * addJsonToFaultsDownloadFile writes the collected arrays into it.
     */
    public static File currentFaultDataDownloadFile;
    /**
     * One object per DTC response, such as {"DTC 3":{...}}. The whole array is written to the file
     * as "Fault Data" when the response whose text contains "DTC 161" arrives; this class only
     * appends to it.
     */
    public static JsonArray faultsListDownloaded = new JsonArray();
    /**
     * One object per snapshot response, such as {"Log Index 4":{...}}. It is written as "Fault
     * Log" when the response whose text contains "Log Index 16" arrives.
     */
    public static JsonArray snapshotListDownloaded = new JsonArray();
    /**
     * doSnapshotsDownload sets SUCCESS or FAILED here, and doFaultsDownload resets it to NONE when
     * there is no download file.
     */
    public static FileWrite.DOWNLOAD_STATE downloadStatus;
    /**
     * 1024 * 1024 bytes. bytesToMeg divides by it, and dirSize multiplies by it to turn megabytes
     * back into bytes.
     */
    private static final long MEGABYTE = 1048576L;

    private  static final long  MAX = 2500000;
    static {
        // Starts idle until a download records a result.
        downloadStatus = FileWrite.DOWNLOAD_STATE.NONE;
    }

    /**
     * Appends record as one line, and only while logging is enabled in preferences. A file name
     * containing "Upgrade" goes to files/upgrade/ and any other name to files/subscribe/. The
     * folder is created on first use, and exceptions are reported through the String Log overload.
     */
    public static void writeDiagAppLog(String record, String fileName) {
        try {

            File file;
            if (PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
                if (fileName.contains("Upgrade")) {
                    File dir = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    file = new File(dir, fileName);
                } else {
                    File dir = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/subscribe/");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    file = new File(dir, fileName);
                }
                // MessageWrite opens the file in append mode, so each call adds a line after the
                // earlier content.
                MessageWrite(file, record);

            }
        } catch (Exception e) {
            Log(e.getMessage()+ limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Picks the folder the same way as writeDiagAppLog, but skips the log preference check and
     * does not create the folder. If the folder is missing, FileWriter fails and MessageWrite only
     * reports it to Logcat.
     */
    public static void writeBluetoothDiagAppLog(String record, String fileName) {
        File file;
        if (fileName.contains("Upgrade")) {
            file = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/" + fileName);
        } else {
            file = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/subscribe/" + fileName);
        }
        MessageWrite(file,record);
    }

    /**
     * Local time with every field separated by colons: year, month and day, then for example
     * 14:05:09.007 as 14:05:09:007. Returns an empty string if formatting throws.
     */
    public static String currentTimeStamp() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss:SSS");
            Date date = new Date();
            return dateFormat.format(date);
        } catch (Exception e) {
            Log(e.getMessage()+ limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return "";
    }



    /**
     * Truncates files/upgrade/UpgradeLog.txt to zero bytes by opening it without append and
     * writing an empty string. The file itself stays, and nothing happens when it does not exist.
     */
    public static void ClearUpgradeTextFile() {
        try {
            String file_path = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/") + "/UpgradeLog.txt";
            File log_file = new File(file_path);
            if (log_file.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(file_path);
                    String data = "";
                    fos.write(data.getBytes());
                    fos.close();
                } catch (Exception ex) {
                    Log(ex.getMessage()+ limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                }
            }
        } catch (Exception ex) {
            Log(ex.getMessage()+ limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Appends message plus a line separator, creating the file if needed. Errors go to Logcat
     * only, not back into the log files, so a failed write cannot call itself again through Log.
     */
    public static void MessageWrite(File fileName, String message) {
        PrintWriter printWriter = null;
        BufferedWriter bufferedWriter = null;
        FileWriter fileWriter = null;

        try {
            // true selects append mode. The file is created when absent, but its parent folder is
            // not.
            fileWriter = new FileWriter(fileName, true);
            bufferedWriter = new BufferedWriter(fileWriter);
            printWriter = new PrintWriter(bufferedWriter);
            // PrintWriter never throws IOException from println and only records write errors
            // internally, so the catch below mostly sees failures to open the FileWriter.
            printWriter.println(message);
            printWriter.close();
        } catch (IOException e) {
            Log.e(TAG, "writeToFile()", e);
        } finally {
            // Every wrapper is closed here as well. Closing a writer that is already closed has no
            // effect, so the earlier close in the try block does no harm.
            try {
                if (printWriter != null) {
                    printWriter.close();
                }
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {

            }
        }
    }


    /**
     * Reads assets/<CARTYPE>/<name> as UTF-8, or returns null on IOException. The buffer is sized
     * by available() and filled with a single read call.
     */
    public static String loadJSONFromAsset(Context context, String name) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(AppConstant.CARTYPE + "/" + name);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
            is.close();
        } catch (IOException ex) {
            Log.e("CCDT Error-->", "load json from Asset -->" + ex);
        }
        return json;
    }


    /**
     * Same as loadJSONFromAsset but reads from the assets root with no vehicle-type folder. Any
     * exception, not just IOException, is written to the log and gives null.
     */
    public static String loadJSONFromAssetCommon(String name) {
        String json = null;
        try {
            InputStream is = CCDTDiagApp.getAppContext().getAssets().open(name);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
            is.close();
        } catch (Exception ex) {
            Log(ex.getMessage()+ limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - loadJSONFromAssetCommon", CCDTDiagApp.getAppContext());
        }
        return json;
    }

    /**
     * Writes one tab-separated line: timestamp, messageType, then data as hex text. The explicit
     * "\n" comes on top of the separator MessageWrite adds, so each hex entry is followed by a
     * blank line. AppUtility.SettingsKeyValue derives the target file name from the two name
     * arguments.
     */
    public static void Log(byte[] data, String logFileAppenderName, String tag_name, String messageType, Context context) {
        if (!PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
            return;
        }

        try {
            Timestamp DateTime = new Timestamp(System.currentTimeMillis());
            String hex = AppUtility.ByteArraytoHexString(data);
            String Data = DateTime + "\t" + messageType + "\t" + hex + "\n";
            writeDiagAppLog(Data, AppUtility.SettingsKeyValue(logFileAppenderName, tag_name));
        } catch (Exception ex) {
            Log(ex.getMessage()+ limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }

    }


    /**
     * Text version of Log. The line is the Timestamp text (yyyy-mm-dd hh:mm:ss.f...), a tab,
     * messageType, a tab and data, with no extra newline.
     */
    public static void Log(String data, String logFileAppenderName, String tag_name, String messageType, Context context) {
        try {
            // If reading the preference itself throws, the call returns quietly instead of
            // reaching the catch block below, which would call Log again.
            if (!PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
                return;
            }
        } catch (Exception ex) {
            return;
        }
        try {
            Timestamp DateTime = new Timestamp(System.currentTimeMillis());
            String Data = DateTime + "\t" + messageType + "\t" + data;
            writeDiagAppLog(Data, AppUtility.SettingsKeyValue(logFileAppenderName, tag_name));
        } catch (Exception ex) {
            Log(ex.getMessage()+ limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }


    }

    /**
     * Returns the names, not paths, of .json files directly in files/faultData/. A missing folder
     * makes listFiles return null; the exception that follows is logged and the list comes back
     * empty.
     */
    public static ArrayList<String> GetFaultJsonFileNames() {
        ArrayList<String> listOfFaultNames = new ArrayList<>();
        try {
            File dir = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/faultData/");
            for (File file : dir.listFiles()) {
                if (file.getName().endsWith((".json"))) {
                    listOfFaultNames.add(file.getName());
                }
            }
        } catch (Exception e) {
            Log(e.getMessage()+ limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return listOfFaultNames;
    }

    /**
     * Builds the "Car Detail" object from stored preferences, the connected device name, app
     * constants and a timestamp. Keys are fixed display labels.
     */
    public static JsonObject addCarDetailsToFaultDetails(Context context) throws Exception {
        JsonObject faultAttributes = new JsonObject();
        String carSrNoFromPref = PrefManager.getStringDefault("CarSerialNo", context);
        // An empty stored car serial number is replaced by this fixed value.
        faultAttributes.addProperty("Car Serial number", carSrNoFromPref.isEmpty() ? "AN12340456" : carSrNoFromPref);
        faultAttributes.addProperty("CCDT Serial Number", CCDTReqAndRespManager.getConnectedDeviceName());
        faultAttributes.addProperty("VCM SW version", PrefManager.getStringDefault("VCMVersion", context));
        faultAttributes.addProperty("CCDT SW version", PrefManager.getStringDefault("DongleVersion", context));
        faultAttributes.addProperty("BMS SW version", PrefManager.getStringDefault("BMSVersion", context));
        faultAttributes.addProperty("MCU SW version", PrefManager.getStringDefault("MCUVersion", context));
        faultAttributes.addProperty("CCDT APP version", AppConstant.DiagAppVersion);
        faultAttributes.addProperty("Vehicle Type", getCarTypeDisplay(AppConstant.CARTYPE));
        faultAttributes.addProperty("Vehicle ESS", PrefManager.getStringDefault("VehicleESS", context));
        faultAttributes.addProperty("Battery Type", PrefManager.getStringDefault("BatteryType", context));
        faultAttributes.addProperty("VCM Part number", PrefManager.getStringDefault("VcmPartNumber", context));
        faultAttributes.addProperty("VCM Serial number", PrefManager.getStringDefault("VcmSerialNumber", context));
        faultAttributes.addProperty("Odometer", PrefManager.getStringDefault("OdometerValue", context));
        faultAttributes.addProperty("Vehicle Time", PrefManager.getStringDefault("VehicleTime", context));
        // Uses currentTimeStamp's colon-separated format, not the Timestamp format of the log
        // lines.
        faultAttributes.addProperty("FDD date",currentTimeStamp());

        try {
            // The device info is parsed from its string form, so that string must be a JSON
            // object. If parsing fails, the catch logs it and "Car Detail" is returned without
            // "Device Info".
            JsonObject jsonObject = JsonParser.parseString(DeviceInfo.getDeviceInfoDownload(context).toString()).getAsJsonObject();
            faultAttributes.add("Device Info",jsonObject);
        } catch (Exception ex) {
            Log(ex.getMessage()+ limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - addCarDetailsToFaultDetails - getDeviceInfoDownload", CCDTDiagApp.getAppContext());
        }
        return faultAttributes;
    }

    /**
     * Maps an internal vehicle type to its report label; an unknown type gives an empty string. A
     * null carType throws NullPointerException, as every switch on a String does.
     */
    public static String getCarTypeDisplay(String carType){
        switch (carType) {
            case "Vanguard":
                return "Vanguard Lithium Golf";
            case "Consumer-Briggs":
                return "Vanguard Lithium Consumer";
            case "Utility Lithium":
                return "Utility Lithium";
            case "FLA":
                return "AC-FLA";
            case "BAS-GL":
                return "LTGL";
            case "LiGN2":
                return "LG Gen2 Lithium";
            case "LiG":
                return "LG Gen1 Lithium";
            case "CRU-LA":
                return "CRU -Lead Acid";
            default: return "";
        }
    }

    /**
     * Puts jsonArray under name inside the top-level "FDD" object, replacing any earlier value
     * with that name. The whole file is then rewritten pretty-printed. For "Fault Log" the file is
     * also read back and re-indented with formattedString.
     */
    public static boolean  addJsonArrToFaultDownload(File jsonFile, String name,JsonArray jsonArray) {
        boolean isWritten = false;
        try {
            // The file must already hold an object with an "FDD" member, as
            // createFaultsDownloadFile writes it. Otherwise fddObject is null, the add below
            // throws, and false is returned.
            JsonObject jsonObject = (JsonObject) new JsonParser().parse(new FileReader(jsonFile));
            JsonObject fddObject = jsonObject.getAsJsonObject("FDD");
            fddObject.add(name, jsonArray);
            // false means overwrite: the updated tree replaces the file instead of being appended
            // to it.
            FileWriter fileWriter = new FileWriter(jsonFile, false);
            JsonWriter jsonWriter = new JsonWriter(fileWriter);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(jsonObject,jsonWriter);
            jsonWriter.close();
            // the JSON is already saved; a failure while re-formatting below still counts as written
            isWritten = true;
           if(name.equals("Fault Log")){
               // readFromFile puts a newline before each line. formattedString then adds its own
               // line breaks and tabs on top of the existing text, outside string values.
               String logFileStr = readFromFile(jsonFile);
               String formattedStr = formattedString(logFileStr);
               // Opening a PrintWriter truncates the file. The FileWriter below, without append,
               // then writes the formatted text from the start.
               PrintWriter writer = new PrintWriter(jsonFile);
               writer.print("");
               writer.close();
               FileWriter fWriter = new FileWriter(jsonFile);
               fWriter.append(formattedStr);
               fWriter.flush();
               fWriter.close();
               Log.i("formattedStr",formattedStr);
           }
        }catch (Exception e){
            Log(e.getMessage()+ limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - addJsonArrToFaultDownload", CCDTDiagApp.getAppContext());
            return isWritten;
        }
        return true;
    }
    /**
     * Creates or truncates the file at WriteUtility.FaultFileLocation and writes {"FDD":{"Car
     * Detail":{...}}} in compact form. On an exception it logs and still returns the location if
     * it was obtained, so null means the location lookup itself failed.
     */
    public static File createFaultsDownloadFile(){
        File faultFileLocation = null;
       try{
           faultFileLocation = WriteUtility.FaultFileLocation(CCDTDiagApp.getAppContext());
           FileWriter fileWriter = new FileWriter(faultFileLocation,false);
           JsonWriter jsonWriter = new JsonWriter(fileWriter);
           JsonElement jsonElement = new JsonObject();
           JsonObject jsonObject = new JsonObject();
           JsonObject faultDataObj = addCarDetailsToFaultDetails(CCDTDiagApp.getAppContext());
           jsonObject.add("Car Detail",faultDataObj);
           jsonElement.getAsJsonObject().add("FDD",jsonObject);
           Gson gson = new Gson();
           gson.toJson(jsonElement,jsonWriter);
           jsonWriter.close();
       }catch (Exception ex){
           Log.e("addJsonToDownload",ex.getMessage()+limitStackTrace(ex.getStackTrace()));
       }
       return faultFileLocation;
    }

    /**
     * Handles one snapshot response: it stores it as "Log Index n", then either finishes the
     * download or requests index n+1. For example, lastLogIndex 3 stores "Log Index 3" and asks
     * for 4.
     */
    public static void doSnapshotsDownload(int lastLogIndex,ArrayList<FaultDataModel>listOfFaults) throws JSONException {
       JsonObject snapshotJsonObj = convertArrayOfFaultsToJsonObj(listOfFaults,"Log Index "+lastLogIndex);
       boolean isAddedToFile =  addJsonToFaultsDownloadFile(snapshotJsonObj,lastLogIndex);
       int nextLogIndex = lastLogIndex+1;
       // At the last index, the result of adding this entry decides SUCCESS or FAILED, and that
       // result is broadcast as "isDownloaded". That result is true only when this entry triggered
       // the file write in addJsonToFaultsDownloadFile.
       if(lastLogIndex == AppConstant.TotalSnapshotList){
           Intent i;
           if(isAddedToFile) {
                downloadStatus = FileWrite.DOWNLOAD_STATE.SUCCESS;
                i = new Intent("FAULT_DOWNLOAD_COMMAND_ID");
                i.putExtra("isDownloaded", true);
            }else{
                downloadStatus = FileWrite.DOWNLOAD_STATE.FAILED;
                i = new Intent("FAULT_DOWNLOAD_COMMAND_ID");
                i.putExtra("isDownloaded", false);
           }
           LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(i);
            return;
        }
        // The cancel flag is stored as text, and only the exact string "false" lets the chain
        // continue. Any other value stops it without a broadcast.
        if (PrefManager.getStringDefault("cancelClicked",CCDTDiagApp.getAppContext()).equals("false")){
            CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.FAULT_SNAPSHOT_COMMAND_ID,1, PrefManager.getIntDefault("SessionID",CCDTDiagApp.getAppContext()),0,0,nextLogIndex,new ArrayList<>(),new ArrayList<>(), new byte[0], "Subscribe", "Fault Snapshot Log Request");
        }
    }

    /**
     * Wraps the list under the key resID. When resID contains "Log", entries with a DTC code other
     * than -1 go under "New Faults" if active and under "Pre Existing Faults" if not, keyed by the
     * code as text. All other entries become ECU name to description pairs directly in the object.
     * For example, "Log Index 2" with active code 17 gives {"Log Index 2":{"New
     * Faults":{"17":{...}}}}.
     */
    public static JsonObject convertArrayOfFaultsToJsonObj(ArrayList<FaultDataModel> faultList,String resID) throws JSONException {
        JsonObject jsonObject = new JsonObject();
        JsonObject faultsObj = new JsonObject();
        JsonObject newFaultsObj = new JsonObject();
        JsonObject pfObj = new JsonObject();
        for(int i=0;i<faultList.size();i++){
            if(faultList.get(i).getDtcCode() != -1 && resID.contains("Log")){
                if(faultList.get(i).isActiveFault()){
                    JsonObject fObj = new JsonObject();
                    fObj.addProperty("Fault description",faultList.get(i).getFaultDescription());
                    fObj.addProperty("Severity Level",faultList.get(i).getFaultSeverity());
                    // A repeated code replaces the earlier entry, because JsonObject.add
                    // overwrites an existing key. The same holds for repeated ECU names below.
                    newFaultsObj.add(faultList.get(i).getDtcCode()+"", fObj);
                    // The same nested object is added again on each match. The key keeps pointing
                    // at the growing newFaultsObj, so no entries are lost.
                    faultsObj.add("New Faults",newFaultsObj);
                }else{
                    JsonObject fObj = new JsonObject();
                    fObj.addProperty("Fault description",faultList.get(i).getFaultDescription());
                    fObj.addProperty("Severity Level",faultList.get(i).getFaultSeverity());
                    pfObj.add(faultList.get(i).getDtcCode()+"", fObj);
                    faultsObj.add("Pre Existing Faults",pfObj);
                }
            }else {
                faultsObj.addProperty(faultList.get(i).getEcuName(),faultList.get(i).getFaultDescription());
            }
        }
        jsonObject.add(resID,faultsObj);
        return jsonObject;
    }

    /**
     * Handles one DTC response at position lastCodePos and stores it as "DTC n". While cancel is
     * not set, it then requests position n+1, or at AppConstant.TotalFaultList snapshot index 1.
     * With no download file, a failure is broadcast and the state goes back to NONE.
     */
    public static void doFaultsDownload(int lastCodePos,ArrayList<FaultDataModel>listOfFaults) {
       try {
           // Only position 1 creates the file. Later positions reuse the static reference, so a
           // download must begin at position 1 or it ends in the no-file branch below.
           if(lastCodePos == 1){
               currentFaultDataDownloadFile  = createFaultsDownloadFile();
           }

           int nextDTCsCode = lastCodePos+1;
           File faultsJsonFile = currentFaultDataDownloadFile;
           if(faultsJsonFile != null){
                JsonObject jsonObject = convertArrayOfFaultsToJsonObj(listOfFaults,"DTC "+lastCodePos);
                addJsonToFaultsDownloadFile(jsonObject, lastCodePos);
               if (PrefManager.getStringDefault("cancelClicked", CCDTDiagApp.getAppContext()).equals("false")) {
                   if (lastCodePos == AppConstant.TotalFaultList) {
                       // The last DTC position switches to the snapshot phase at log index 1,
                       // which becomes doSnapshotsDownload's first lastLogIndex.
                       CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.FAULT_SNAPSHOT_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, 1, new ArrayList<>(), new ArrayList<>(), new byte[0], "Subscribe", "Fault Snapshot Log Request");
                   } else {

                       CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.FAULT_ATTRIBUTE_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, nextDTCsCode, new ArrayList<>(), new ArrayList<>(), new byte[0], "Subscribe", "Fault List Attribute Request");
                   }
               }
           }else {
               downloadStatus = FileWrite.DOWNLOAD_STATE.NONE;
               Intent i = new Intent("FAULT_DOWNLOAD_COMMAND_ID");
               i.putExtra("isDownloaded", false);
               LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(i);
           }
       }catch (Exception ex){
           Log.e("doFaultsDownload",ex.getMessage()+limitStackTrace(ex.getStackTrace()));
       }
    }

    /**
     * Routes an entry by its JSON text. "DTC " entries join faultsListDownloaded with their
     * position as progress; "Log Index " entries join snapshotListDownloaded with progress offset
     * by TotalFaultList, so both phases share one scale. Returns true only when this entry
     * triggered a file write and that write succeeded.
     */
    public static boolean addJsonToFaultsDownloadFile(JsonObject jsonObject,int progressValue){
        boolean isDataAdded = false;
        Intent i = new Intent("FAULT_DOWNLOAD_PROGRESS_COMMAND_ID");
        try {
            if (jsonObject != null) {
                if (jsonObject.toString().contains("DTC ")) {
                    faultsListDownloaded.add(jsonObject);
                    i.putExtra("progressVal", progressValue);
                    // The array is written once, at the entry whose text contains this marker.
                    // Earlier entries only add to the in-memory array.
                    if (jsonObject.toString().contains("DTC 161")) {
                        isDataAdded = addJsonArrToFaultDownload(currentFaultDataDownloadFile, "Fault Data", faultsListDownloaded);
                        if (isDataAdded == false) {
                            // A progress value of 0 tells the receiver that writing the collected
                            // data failed.
                            i.putExtra("progressVal", 0);
                        }
                    }
                } else if (jsonObject.toString().contains("Log Index ")) {
                    snapshotListDownloaded.add(jsonObject);
                    // For example, snapshot index 5 reports progress TotalFaultList + 5.
                    i.putExtra("progressVal", progressValue + AppConstant.TotalFaultList);
                    if (jsonObject.toString().contains("Log Index 16")) {
                        isDataAdded = addJsonArrToFaultDownload(currentFaultDataDownloadFile, "Fault Log", snapshotListDownloaded);
                        if (isDataAdded == false) {
                            i.putExtra("progressVal", 0);
                        }
                    }
                }
            }
        }catch (Exception ex){
            Log(ex.getMessage()+ limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            // After an exception the receiver gets progress -1 and the failed position under
            // "missedId".
            i.putExtra("missedId",progressValue);
            i.putExtra("progressVal", -1);
        }
    // A progress broadcast goes out on every call; for a null jsonObject it carries no progress
    // extra.
    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(i);
    return isDataAdded;
    }

    /**
     * Deletes the current download file if one was set. The static reference and the collected
     * arrays keep their values.
     */
    public static void deleteFaultsFile(){
        if(currentFaultDataDownloadFile != null){
            boolean isDeleted = currentFaultDataDownloadFile.delete();
            if(isDeleted){
                Log.i("","Deleted successfully as user cancelled the fault data download ");
            }
        }
    }

    /**
     * Returns the content of files/bin/download/<file_name>, or null when the file does not exist
     * or reading throws. The array is sized from File.length and filled with a single read call.
     */
    public static byte[] BintoBytes(String file_name) {
        InputStream in = null;
        byte[] data = null;
        try {
            String file_path = "/bin/download/" + file_name;
            File fin = new File(CCDTDiagApp.getAppContext().getFilesDir(), file_path);
            if (fin.exists()) {
                data = new byte[(int) fin.length()];
                in = new FileInputStream(fin);
                in.read(data);
            }
        } catch (Exception ex) {
            Log(ex.getMessage()+ limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log(e.getMessage()+ limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                }
            }
        }
        return data;
    }

    /**
     * Deletes the entries directly inside files/<folder> and leaves the folder itself. A non-empty
     * subfolder stays, because File.delete only removes empty directories.
     */
    public static void clearFilesFromFolder(String folder) {
        File fin = new File(CCDTDiagApp.getAppContext().getFilesDir(), folder);
        if (fin.isDirectory()) {
            String[] children = fin.list();
            for (int i = 0; i < children.length; i++) {
                new File(fin, children[i]).delete();
            }
        }
    }

    /**
     * File.delete returns false instead of throwing when it cannot delete, so a failed delete
     * passes silently.
     */
    public static void clearFile(String filepath) {
        try {
            File fin = new File(CCDTDiagApp.getAppContext().getFilesDir(), filepath);
            fin.delete();
        } catch (Exception ex) {
        }
    }

    /**
     * True only when external storage is mounted for writing; a read-only mount is a different
     * state and gives false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Extracts the bundled Download.zip asset flat into files/bin/download/. Each entry keeps only
     * the part of its name after the last '/', so archive folders are dropped and files with the
     * same name overwrite each other in archive order.
     */
    public static void unzipDownloadsFromAssets(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("Download.zip");
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                String filename = zipEntry.getName().substring(zipEntry.getName().lastIndexOf("/") + 1);
                File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/bin/download/"+ filename);
                if (!zipEntry.isDirectory()) {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    IOUtils.copy(zipInputStream, fileOutputStream);
                    fileOutputStream.close();
                } else {
                    // For a directory entry such as "a/", the name part is empty, so this creates
                    // files/bin/download itself.
                    file.mkdirs();
                }
                // closeEntry skips any unread data so that getNextEntry starts at the following
                // entry.
                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }
            zipInputStream.close();
        } catch (Exception ex) {
            Log(ex.getMessage()+ limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            Log.e("FileWrite", "Unzip exception", ex);
        }
    }

    /**
     * Extracts files/<zipFileName> into files/<destination>. destination is joined to each entry
     * name by plain concatenation, so it needs a trailing separator: "bin/" plus "x.bin" gives
     * bin/x.bin. Returns the last entry name read, skipped ones included, or "" for an empty
     * archive.
     */
    public static String unzipAndReturnFileName(String destination, String zipFileName) throws Exception {
        String fname = "";
        createDirectoryIfNotExists(destination);
        File zipfile = new File(CCDTDiagApp.getAppContext().getFilesDir(), zipFileName);
        FileInputStream fileInputStream = new FileInputStream(zipfile);
        ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
        ZipEntry zipEntry = null;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            fname = zipEntry.getName();
            File extractedFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), destination+fname);
            // getCanonicalPath resolves ".." and symbolic links, so the check compares real
            // locations. The appended separator stops a sibling folder whose name only starts with
            // the files folder name from passing.
            String canonicalPath = extractedFile.getCanonicalPath();
            if(!canonicalPath.startsWith(CCDTDiagApp.getAppContext().getFilesDir().getCanonicalPath() + File.separator)){
                // entries resolving outside the app's files directory are skipped
                Log.i("Unzip","File Picked from External storage");
                zipInputStream.closeEntry();
                continue;
            }
            FileOutputStream fileOutputStream = new FileOutputStream(extractedFile);
            IOUtils.copy(zipInputStream, fileOutputStream);
            zipInputStream.closeEntry();
            fileOutputStream.close();
        }
        zipInputStream.close();
        return fname;
    }

    /**
     * mkdirs also creates missing parent folders and leaves an existing path alone.
     */
    public static void createDirectoryIfNotExists(String destination) {
        File destFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), destination);
        if (!destFile.exists()) {
            destFile.mkdirs();
        }
    }

    /**
     * Deletes every file in files/upgrade/ and then in files/subscribe/. The upgrade loop allows
     * for a missing folder, since list() returns null. For subscribe, a missing folder throws
     * inside the try and is logged.
     */
    public static void clearALlLogFiles() {
        try {
            File upgradeDir = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/");
            String[] upgradeFiles = upgradeDir.list();
            for (int i = 0; upgradeFiles != null && i < upgradeFiles.length; i++) {
                File logFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/" + upgradeFiles[i]);
                if (logFile.exists()) {
                    logFile.delete();
                }
            }

            File subscribeDir = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/subscribe/");
            String[] subscribeFiles = subscribeDir.list();
            for (int i = 0; i < subscribeFiles.length; i++) {
                File logFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/subscribe/" + subscribeFiles[i]);
                if (logFile.exists()) {
                    logFile.delete();
                }
            }

        } catch (Exception ex) {

            // The inner try catches an exception thrown while reporting, so it is reported once
            // more instead of leaving the method.
            try {
                Log(ex.getMessage()+ limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            } catch (Exception ex1) {
                Log(ex1.getMessage()+ limitStackTrace(ex1.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            }
        }
    }


    /**
     * States of a fault download, held in downloadStatus.
     */
    public static enum DOWNLOAD_STATE {
        NONE,
        STARTED,
        SUCCESS,
        FAILED;
    }

    /**
     * Copies sourceFile in 1 KB chunks to <name before first dot>_backup<fileExtension> in the
     * same folder, then deletes the original. The next append then starts a fresh file. For
     * example, DiagAppLog.txt with ".txt" becomes DiagAppLog_backup.txt, replacing any older
     * backup.
     */
    public static void doBackUPAndDelete(File sourceFile, String fileExtension) {
        if (sourceFile.exists()) {
            try {
                String fileName = sourceFile.getName().substring(0, sourceFile.getName().indexOf("."));
                InputStream in = new FileInputStream(sourceFile);
                OutputStream out = new FileOutputStream(sourceFile.getParent() + "/" + fileName + "_backup" + fileExtension);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                sourceFile.delete();
                Log.v("FileWrite", "Copy file successful.");
            } catch (IOException e) {
                Log(e.getMessage()+ limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            }
        } else {
            Log.v("FileWrite", "Copy file failed. Source file missing.");
        }
    }

    /**
     * Rolls a log over once it reaches 4 MB (4 * 1048576 bytes). Only files named DiagAppLog.txt
     * or UpgradeLog.txt are considered.
     */
    public static void checkFileSizeToModifyStorage(File filePath, String fileExt) {
        if (filePath.exists()) {
            if ((filePath.getName().equals("DiagAppLog.txt") || filePath.getName().equals("UpgradeLog.txt")) && bytesToMeg(filePath.length()) >= 4) {
                doBackUPAndDelete(filePath, fileExt);
            }
        }
    }

    /**
     * When a folder named log, snapshots, faultData or download totals 100 MB or more, deletes one
     * file per call, the oldest. Callers must repeat the call to get below the limit.
     */
    public static void checkFolderSizeToModifyStorage(File filePath) {
        try {
            if ((filePath.getName().equals("log") || filePath.getName().equals("snapshots") || filePath.getName().equals("faultData") || filePath.getName().equals("download"))  && dirSize(filePath) >= 100) {
                if (filePath.listFiles() != null) {
                    File f = getOldestFile(filePath.listFiles());
                    f.delete();
                }
            }
        } catch (Exception e) {
            Log(e.getMessage()+ limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Returns the entry with the smallest modification time, or null for an empty array. On a tie,
     * the last matching file in array order wins. For example, times [30, 10, 20] sort to [10, 20,
     * 30], and the second file is chosen.
     */
    public static File getOldestFile(File[] files) {
        File chosenFile = null;
        long[] lastModifiedValues;
        if (files.length > 0) {
            lastModifiedValues = new long[files.length];
            for (int i = 0; i < files.length; i++) {
                lastModifiedValues[i] = files[i].lastModified();
            }
            long mid;
            int i, j;
            // A simple exchange sort over the copied times; only the first element is used
            // afterwards.
            for (i = 0; i < lastModifiedValues.length; i = i + 1) {
                for (j = i + 1; j < lastModifiedValues.length; j = j + 1) {
                    if (lastModifiedValues[i] > lastModifiedValues[j]) {
                        mid = lastModifiedValues[i];
                        lastModifiedValues[i] = lastModifiedValues[j];
                        lastModifiedValues[j] = mid;
                    }
                }
            }
            for (int k = 0; k < files.length; k++) {
                if (files[k].lastModified() == lastModifiedValues[0]) {
                    chosenFile = files[k];
                }
            }
            Log.i("last modified", lastModifiedValues[0] + "," + chosenFile.getName());
        }
        return chosenFile;
    }

    /**
     * Total size in megabytes of all files under dir, counting subfolders recursively. A missing
     * folder, or one that cannot be listed, counts as 0.
     */
    public static double dirSize(File dir) {
        if (dir.exists()) {
            long result = 0;
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i].isDirectory()) {
                        // dirSize returns megabytes, convert back to bytes
                        result += (long) (dirSize(fileList[i]) * MEGABYTE);
                    } else {
                        result += fileList[i].length();
                    }
                }
            }
            return bytesToMeg(result);
        }
        return 0;
    }


    /**
     * Reads the document called name inside the tree granted by uri, through the content resolver,
     * as UTF-8. If no such document exists, findFile returns null; the NullPointerException that
     * follows is logged by the second catch. Both catches return null.
     */
    public static String loadJSONFromExtMemory(String name, Uri uri) {
        String json = null;
        try {
            DocumentFile documentFile = DocumentFile.fromTreeUri(CCDTDiagApp.getAppContext(), uri);
            DocumentFile file = documentFile.findFile(name);
            InputStream is = CCDTDiagApp.getAppContext().getContentResolver().openInputStream(file.getUri());
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
            is.close();
        } catch (IOException ex) {
            Log.e("CCDT Error-->", "load json from External Memory -->" + ex);
        }catch (Exception e) {
            Log(e.getMessage()+ limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return json;
    }
    /**
     * Same UTF-8 read for a plain file path; returns null on any failure.
     */
    public static String loadJSONFromExtMemory(File file) {
        String json = null;
        try {
            FileInputStream is = new FileInputStream(file.getPath());
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
            is.close();
        } catch (IOException ex) {
            Log.e("CCDT Error-->", "load json from External Memory -->" + ex);
        }catch (Exception e) {
            Log(e.getMessage()+ limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return json;
    }
    /**
     * Re-indents JSON text character by character. For example, {"a":1} becomes the lines "", "{",
     * tab + "\"a\":1", "}". A comma outside a string value starts a new line at the current depth.
     */
    public static String formattedString(String str){
        StringBuilder stringBuilder = new StringBuilder();
        String tab = "";
        boolean inString = false, escaped = false;

        for(int i=0;i<str.length();i++){
            Character c = str.charAt(i);
            // text inside a string value is copied as it is
            if (inString) {
                // A quote ends the string only if the character before it was not an unescaped
                // backslash, so in "a\"b" the \" stays inside. This uses the old escaped value, so
                // it must run before escaped is updated.
                inString = escaped || c != '"';
                // Two backslashes cancel each other: after \\ escaped is false again, so a quote
                // that follows closes the string.
                escaped = !escaped && c == '\\';
                stringBuilder.append(c);
                continue;
            }
            // A quote outside a string opens one. The quote itself is appended by the default case
            // below.
            inString = c == '"';
            switch (c){
                case '[':
                case '{':
                    stringBuilder.append("\n"+tab+c+"\n");
                    tab = tab+"\t";
                    stringBuilder.append(tab);
                    break;
                case ']':
                case '}':
                    // replaceFirst removes one tab. At depth 0 the indent is already empty and
                    // stays empty, so extra closers never make it negative.
                    tab = tab.replaceFirst("\t","");
                    stringBuilder.append("\n"+tab+c);
                    break;
                case ',':
                    stringBuilder.append(c+"\n"+tab);
                    break;
                default:
                    stringBuilder.append(c);
            }
        }

        return stringBuilder.toString();
    }
    /**
     * Returns the text with a newline before each line, so the result starts with "\n" and has no
     * final line break; lines "a" and "b" give "\na\nb". Errors are logged and give "". The
     * platform default charset is used.
     */
    public static String readFromFile(File file) {
        String ret = "";
        try {
            FileInputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream) ;
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append("\n").append(receiveString);
            }
            inputStream.close();
            ret = stringBuilder.toString();
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * Shortens a trace for log lines: the first three frames joined with no separator, the whole
     * array in Arrays.toString form when it is shorter, and "" for null.
     */
    public static String limitStackTrace( StackTraceElement[] stackTraceElements){
        try {
            if (stackTraceElements != null && stackTraceElements.length >= 3) {
                return stackTraceElements[0].toString() + stackTraceElements[1].toString() + stackTraceElements[2].toString();
            }
            if (stackTraceElements != null)
                return Arrays.toString(stackTraceElements);
            else return "";
        } catch (Exception e){
            return e.getMessage();
        }
    }


    /**
     * For example, 5242880 bytes gives 5.0.
     */
    public static double bytesToMeg(long bytes) {
        return (double) bytes / MEGABYTE;
    }
}
