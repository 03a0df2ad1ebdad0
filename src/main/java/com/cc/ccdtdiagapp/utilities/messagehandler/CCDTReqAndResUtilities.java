/*
 * Turns diagnostic responses into stored settings and display rows for the fault screens. The
 * version response is split into positional parameters that fill shared preferences and select the
 * car type held in AppConstant, and the result is announced by local broadcast. The car type set
 * there then decides which labels, severity columns and extra rows the later snapshot, attribute
 * and fault builders produce. Fault data arrives either as raw bytes, which are mapped to JSON
 * through an asset layout or decoded by fixed byte offsets, or as already decoded lists, and those
 * paths look codes up in the FaultDetails section of ActiveFault.json. Most list builders log
 * failures and return null instead of throwing, and two methods start requests after recording the
 * expected response tag in preferences.
 */
package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.ui.faults.FaultDataModel;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.TimeUtility;
import com.cc.ccdtdiagapp.utilities.others.Version;
import com.cc.ccdtdiagapp.utilities.parser.Converter;
import com.cc.ccdtdiagapp.utilities.parser.Mapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Only static helpers and no instance state; the state these methods share is kept in AppConstant
 * flags and PrefManager storage, so their results depend on the order in which callers run them.
 */
public class CCDTReqAndResUtilities {

    /**
     * Parses the version response as a positional parameter list, stores each value in
     * preferences, and returns the tab-separated summary line also stored as finalVersionString.
     * Index layout: 0 BMS, 1 VCM, 2 MCU, 3 model year, 4 sub type, 5 vehicle type, 6 ESS, 7
     * configuration, 8 days, 9 ms, 10 VCM serial, 11 finalize flag, 12 to 14 part number pieces,
     * 15 battery type, 16 odometer, 17 APB.
     */
    public static String loadVersionResponse(String responseValues,Context context) {
        // Every value starts as an empty string, so an index the response does not carry is stored
        // as empty rather than left over from an earlier response; vcmPartNumber has no
        // initializer because both of its branches assign it before use.
        String vcmVersion="",bmsVersion="",vehicleDays="",mcuVersion="",vehicleType="",vehicleModelYear="",vehicleSubType="",vehicleESS = "",vehicleCarSerialNo="",vcmPartNumber,vehicleTimeInms="",vcmSerialNumber="",batteryType = "",odometerValue="";
        StringBuilder sb = new StringBuilder();
        try {
            if(responseValues != null && !responseValues.isEmpty()){
                // A null or empty response skips all parsing, and the preference writes after the
                // try block then store empty strings.
                Vector<Object> paramsValues = AppUtility.getParametersValues(responseValues);
                // Each index is guarded by a size check, so a short list simply leaves the later
                // fields at their empty defaults instead of throwing.
                if(paramsValues!=null&&paramsValues.size()>1) {
                    vcmVersion = Version.extractVcmVersion(paramsValues.get(1).toString());
                }

                if(paramsValues!=null&&paramsValues.size()>2) {
                    mcuVersion = Version.extractMcuVersion(paramsValues.get(2).toString().trim());
                }

                if(paramsValues!=null&&paramsValues.size()>3) {
                    vehicleModelYear = paramsValues.get(3).toString().trim();
                }

                if(paramsValues!=null&&paramsValues.size()>4) {
                    vehicleSubType = paramsValues.get(4).toString().trim();
                }

                if(paramsValues!=null&&paramsValues.size()>5) {
                    vehicleType = paramsValues.get(5).toString().trim();
                }

                // Built from the trimmed pieces in type, year, sub type order: type "XY", year
                // "2412" and sub type "A" give "XY2412A"; a missing piece just drops out of the
                // string.
                vehicleCarSerialNo = vehicleType+vehicleModelYear+vehicleSubType;

                if(paramsValues!=null&&paramsValues.size()>6) {
                    vehicleESS = paramsValues.get(6).toString().trim();
                }

                // Car type detection runs only while isCartypeEnabled is false; once a valid type
                // is found the flag latches and later version responses no longer change CARTYPE
                // or the variant flags.
                if(!AppConstant.isCartypeEnabled) {
                    // The variant flags are cleared before matching so a type detected on an
                    // earlier pass cannot leave stale true values behind.
                    AppConstant.isNonLiftedVanguardConsumer = false;
                    AppConstant.isLiftedVanguardConsumer = false;
                    AppConstant.isLSVVariant = false;
                    AppConstant.isCafeExpress = false;
                    AppConstant.isConsumerPreMy26 = false;

                    String volQtyConfg = "";
                    if(paramsValues!=null&&paramsValues.size()>7) {
                        volQtyConfg = paramsValues.get(7).toString().trim();
                    }

                    // The configuration string at index 7 picks the family, and for the first case
                    // the ESS string then narrows it; any string not listed here marks the type
                    // "Invalid".
                    switch (volQtyConfg) {

                        case "LTFF":
                            switch (vehicleESS) {
                                case "AC-FLA":
                                    AppConstant.CARTYPE =  AppConstant.FLAGolf;
                                    break;
                                case "LG-Gen1 Lithium":
                                    AppConstant.CARTYPE = AppConstant.LionGolf;
                                    break;
                                case "LG-Gen2 Lithium":
                                    AppConstant.CARTYPE = AppConstant.LionGolfN2;
                                    break;
                                case "Vanguard Lithium":
                                    // Within this ESS case the vehicle type code decides the car
                                    // type: membership in the consumer list wins first, the golf
                                    // list is tried next, and a code in neither is treated as
                                    // invalid.
                                    if (Arrays.asList(AppConstant.vanguardConsumerVT).contains(vehicleType)) {
                                        AppConstant.CARTYPE = AppConstant.Consumer_Briggs;
                                        try {
                                            // The year is divided by 100 to keep its leading pair
                                            // of digits, so "2612" gives 26 and sets the flag true
                                            // while "2512" gives 25; a non-numeric year makes
                                            // parseInt throw and the flag falls back to false.
                                            AppConstant.isConsumerPreMy26 = Integer.parseInt(vehicleModelYear) / 100 >= 26;
                                        } catch (Exception e) {
                                            AppConstant.isConsumerPreMy26 = false;
                                        }
                                        // The three list checks are independent, so one vehicle
                                        // type code can set more than one of these flags.
                                        if (Arrays.asList(AppConstant.vanguardConsumerLSVNL).contains(vehicleType)) {
                                            AppConstant.isNonLiftedVanguardConsumer = true;
                                        }
                                        if (Arrays.asList(AppConstant.vanguardConsumerLSVL).contains(vehicleType)) {
                                            AppConstant.isLiftedVanguardConsumer = true;
                                        }
                                        if (Arrays.asList(AppConstant.LSVVariants).contains(vehicleType)) {
                                            AppConstant.isLSVVariant = true;
                                        }
                                    } else if (Arrays.asList(AppConstant.vanguardGolfVT).contains(vehicleType)) {
                                        AppConstant.CARTYPE = AppConstant.Tabasco;
                                    }else{
                                        AppConstant.CARTYPE = "Invalid";
                                    }
                                    break;
                                default:
                                    AppConstant.CARTYPE = "Invalid";
                            }
                            break;
                        case "LI UTILITY":
                            // This configuration is valid only with the single ESS string checked
                            // here; the ZP type code additionally sets isCafeExpress.
                            if(vehicleESS.equals("Vanguard Lithium")){
                                AppConstant.CARTYPE = AppConstant.LiUtil7000Wh;
                                if(vehicleType.equals("ZP")){
                                    AppConstant.isCafeExpress = true;
                                }
                            } else {
                                AppConstant.CARTYPE = "Invalid";
                            }
                            break;
                        case "CRU Lead":
                            AppConstant.CARTYPE = AppConstant.CRU_LA;
                            break;
                        case "CRU Li":
                            AppConstant.CARTYPE = AppConstant.CRU_Li;
                            break;
                        case "LTGL":
                            AppConstant.CARTYPE = AppConstant.BAS_GL;
                            break;
                        case "LTCP":
                            AppConstant.CARTYPE = AppConstant.FLAGolf;
                            break;

                        default:
                            AppConstant.CARTYPE = "Invalid";
                    }
                    // A valid type loads the data ID map for it, latches detection and broadcasts
                    // isInvalidESS false so the listener can clear its warning.
                    if(!AppConstant.CARTYPE.equals("Invalid")) {
                        InitializeConstantVariable.CarDetails("DiagAppUI-DataIDMap.json");
                        AppConstant.isCartypeEnabled = true;

                        Intent intentNew = new Intent("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID");
                        intentNew.putExtra("isInvalidESS",false);
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentNew);
                    }else {
                        // For an invalid type the popup flag is reset so the warning can be shown
                        // again, and isCartypeEnabled stays false so the next version response
                        // retries detection.
                        AppConstant.isInvalidEssPopUpShowed = false;

                        Intent intentNew = new Intent("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID");
                        intentNew.putExtra("isInvalidESS",true);
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intentNew);
                    }
                }

                // The BMS field is parsed after detection because the CARTYPE just set decides its
                // format: the two lithium golf types keep the raw value, and every other type goes
                // through extractBmsVersion.
                if(paramsValues!=null&&paramsValues.size()>0){
                    if (!AppConstant.CARTYPE.equals(AppConstant.LionGolf) && !AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
                        bmsVersion = Version.extractBmsVersion(paramsValues.get(0).toString());
                    }else {
                        bmsVersion = paramsValues.get(0).toString();
                    }
                }

                if(paramsValues!=null&&paramsValues.size()>8) {
                    vehicleDays = paramsValues.get(8).toString().trim();
                    // Days and ms are converted separately and joined later as "days:ms UTC" in
                    // the VehicleTime preference.
                    vehicleDays = TimeUtility.timeInDaysSH(vehicleDays);
                }
                if(paramsValues!=null&&paramsValues.size()>9) {
                    vehicleTimeInms = paramsValues.get(9).toString().trim();
                    vehicleTimeInms = TimeUtility.timeinMsSH(vehicleTimeInms);
                }
                if(paramsValues!=null&&paramsValues.size()>10) {
                    vcmSerialNumber = paramsValues.get(10).toString().trim();
                }
                if(paramsValues!=null&&paramsValues.size()>11) {
                    String valueStr = paramsValues.get(11).toString().trim();
                    // Only the two exact strings shown mark the settings as not finalized; any
                    // other value at index 11, including an empty one, stores true.
                    if (valueStr.equals("Not ConfiguredVal1") || valueStr.equals("Not ConfiguredVal2")) {
                        PrefManager.setFinalizeSetting(false);
                    }else{
                        PrefManager.setFinalizeSetting(true);
                    }
                }

                // Format is tab, type, space, year, dash, sub type, three tabs, then the VCM
                // version, for example "\tXY 2412-A\t\t\t" followed by the extracted version.
                sb.append("\t"+vehicleType+" "+vehicleModelYear+"-"+vehicleSubType+"\t\t\t"+vcmVersion);

                if(paramsValues!=null&&paramsValues.size()>12) {
                    // The part number is the first piece formatted with false followed by the next
                    // two formatted with true, concatenated in index order; missing pieces add
                    // nothing.
                    vcmPartNumber = Version.VcmPartNo(paramsValues.get(12).toString().trim(),false);
                }else{
                    vcmPartNumber = "";
                }
                if(paramsValues!=null&&paramsValues.size()>13) {
                    vcmPartNumber +=Version.VcmPartNo(paramsValues.get(13).toString().trim(), true);
                }else{
                    vcmPartNumber+="";
                }
                if(paramsValues!=null&&paramsValues.size()>14) {
                    vcmPartNumber +=Version.VcmPartNo(paramsValues.get(14).toString().trim(), true);
                }else{
                    vcmPartNumber+="";
                }
                PrefManager.setStringDefaults("VcmPartNumber",vcmPartNumber,context);

                if(paramsValues!=null&&paramsValues.size()>15){
                    batteryType = paramsValues.get(15).toString().trim();
                }

                if(paramsValues!=null&&paramsValues.size()>16) {
                    odometerValue = paramsValues.get(16).toString().trim();
                }

                if(paramsValues!=null&&paramsValues.size()>17) {
                    // APB is enabled only for the exact text "Enable"; any other value, including
                    // different case, disables it, and a list too short for index 17 leaves the
                    // previous flag unchanged.
                    AppConstant.isAPBEnabled = paramsValues.get(17).toString().trim().equals("Enable");
                }
            }

        } catch (Exception e) {
            // Errors are logged and not rethrown, so the preference writes below still run with
            // whatever values were parsed before the failure.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        // These writes sit outside the try block, so every call overwrites the stored values, even
        // for an empty response.
        PrefManager.setStringDefaults("MCUVersion",mcuVersion,context);
        PrefManager.setStringDefaults("CarSerialNo",vehicleCarSerialNo,context);
        PrefManager.setStringDefaults("VehicleTime",vehicleDays+":"+vehicleTimeInms+" UTC",context);
        PrefManager.setStringDefaults("VcmSerialNumber",vcmSerialNumber,context);
        PrefManager.setStringDefaults("finalVersionString",sb.toString(),context);
        PrefManager.setStringDefaults("BMSVersion",bmsVersion,context);
        PrefManager.setStringDefaults("VCMVersion",vcmVersion,context);
        PrefManager.setStringDefaults("VehicleType", vehicleType, context);
        PrefManager.setStringDefaults("VehicleESS", vehicleESS, context);
        PrefManager.setStringDefaults("BatteryType", batteryType,context);
        PrefManager.setStringDefaults("OdometerValue",odometerValue,context);
        return sb.toString();
    }

    /**
     * Returns true only for the four exact codes listed; the comparison is case sensitive and null
     * simply returns false.
     */
    public static boolean isUtilityVehicle(String vehicleType){
        ArrayList<String> pepsiVehicleTypes = new ArrayList<>(Arrays.asList("EL","EM","ET","EX"));
        if(pepsiVehicleTypes.contains(vehicleType)){
            return true;
        }
        return false;
    }

    /**
     * Converts the raw response bytes to a hex string without spaces, maps it through the
     * FAULTSNAPSHOT layout in Snapshot.json, and builds display rows from the resulting JSON; any
     * failure is logged and returns null.
     */
    public static ArrayList<FaultDataModel> showSnapshotList(byte[] faultReason){
        try {
            String strFaultReason = AppUtility.ByteArraytoHexString(faultReason).trim().replace(" ","");
            String strJson = FileWrite.loadJSONFromAssetCommon("Snapshot.json");
            Mapper mapper = new Mapper();
            String strSnapshotJson = mapper.Parser(strJson, "CCDT", "LI", "FAULTSNAPSHOT", strFaultReason);
            return loadSnapshotTable(strSnapshotJson);
        }catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            return null;
        }
    }

    /**
     * Builds snapshot display rows from the mapped JSON in the order the Parameters entries
     * appear, which Gson keeps as written; it returns null if the JSON or ActiveFault.json cannot
     * be read.
     */
    private static ArrayList<FaultDataModel> loadSnapshotTable(String strDTCInfoJson) {
        ArrayList<FaultDataModel> dtcDataList = new ArrayList<>();

        try{
            // Time values come as separate days and ms entries, so the days part is held here
            // until its ms partner arrives and both are shown in one row.
            String strSnapshotTimeDays = "",strSnapshotTimeMs = "",strLastOccurDays = "",strSinceResetDays = "",strVehicleTimeDays = "",strVehicleTimeMs = "";
            FaultDataModel faultDataModel;

            JsonObject jsonAsJsonObject = new Gson().fromJson(strDTCInfoJson, JsonElement.class).getAsJsonObject();
            JsonObject parameters = jsonAsJsonObject.get("Parameters").getAsJsonObject();

            Vector<Integer> faultArray = new Vector<>();
            Set<Map.Entry<String, JsonElement>> entrySet = parameters.entrySet();
            JSONObject fltDetailsObj = AppUtility.ReadActiveJSONObject(CCDTDiagApp.getAppContext(),"ActiveFault.json").getJSONObject("CCDT").getJSONObject("DataID").getJSONObject("FaultDetails");
            // The first pass only finds FaultLog_X_NewFaults and unpacks it into faultArray,
            // because the active flags are needed while rows are built in the second pass
            // regardless of where that entry sits.
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                JsonObject obj = parameters.get(entry.getKey()).getAsJsonObject();
                if (entry.getKey().equals("FaultLog_X_NewFaults")){
                    if (obj.get("Value") != null){
                        String faultLog = (obj.get("Value").toString().replaceAll("\"", ""));
                        AppUtility.intTo16bit(faultLog,faultArray);
                    }
                }
            }

            // i counts entries that finished without an exception, since the increment is the last
            // statement in the try; a skipped entry therefore shifts which faultArray slot the
            // following entries read.
            int i = 0;
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                try {
                    faultDataModel = new FaultDataModel();
                    JsonObject obj = parameters.get(entry.getKey()).getAsJsonObject();
                    String strValue = entry.getKey();
                    // Entries at counted positions 1 through 16 take their active flag from
                    // faultArray slot i - 1, so the second entry reads slot 0; an entry outside
                    // that window keeps the model's default flag.
                    if (i >= 1 && i < 17){
                        int fltStatus = faultArray.get(i - 1);
                        if (Integer.parseInt(fltStatus + "") == 1){
                            faultDataModel.setActiveFault(true);
                        } else {
                            faultDataModel.setActiveFault(false);
                        }
                    }
                    // Entries with a Unit are converted for display; entries without one are
                    // handled below as fault codes, version text or plain values.
                    if (obj.has("Unit")) {
                        String unit = obj.get("Unit").toString();
                        String value = obj.get("Value").toString();
                        unit = unit.replaceAll("\"", "");
                        value = value.replaceAll("\"", "");
                        String strUnitConv = Converter.UnitConverter(unit, value);

                        if (strValue.equals("FaultLog_X_Time_Days")) {
                            strSnapshotTimeDays = strUnitConv;
                        } else if (strValue.equals("FaultLog_X_Time_ms")) {
                            strSnapshotTimeMs = strUnitConv;
                            // For these car types the snapshot time is shown as "days:ms" using
                            // the days value kept from the earlier entry; other types get no row
                            // for it.
                            if(AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase(AppConstant.BAS_GL) || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")){
                                faultDataModel.setEcuName("Snap Shot Time");
                                faultDataModel.setFaultDescription(strSnapshotTimeDays + ":" + strSnapshotTimeMs);
                                faultDataModel.setDtcCode(-1);
                                dtcDataList.add(faultDataModel);
                            }
                        } else if (strValue.equals("LastOccur_Days")) {
                            strLastOccurDays = strUnitConv;
                        } else if (strValue.equals("LastOccur_ms")) {
                            // These last-occurrence rows are added for every car type, and a -1
                            // DTC code marks a row as information rather than a fault.
                            strSnapshotTimeMs = strUnitConv;
                            faultDataModel.setEcuName("Last Occurrence Time");
                            faultDataModel.setFaultDescription(strLastOccurDays + ":" + strSnapshotTimeMs);
                            faultDataModel.setDtcCode(-1);
                            dtcDataList.add(faultDataModel);
                        } else if (strValue.equals("LastOccur_SinceDays")) {
                            strSinceResetDays = strUnitConv;
                        } else if (strValue.equals("LastOccur_Sincems")) {
                            strSnapshotTimeMs = strUnitConv;
                            faultDataModel.setEcuName("Last Occurrence Time - since Reset");
                            faultDataModel.setFaultDescription(strSinceResetDays + ":" + strSnapshotTimeMs);
                            faultDataModel.setDtcCode(-1);
                            dtcDataList.add(faultDataModel);
                        } else if (strValue.equals("Vehicle_Time_Days")) {
                            strVehicleTimeDays = strUnitConv;
                            // For the two lithium golf types both time entries add a row: the days
                            // entry alone and then a "days : ms" row, so two Vehicle Time rows
                            // appear.
                            if(AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")){
                                faultDataModel.setEcuName("Vehicle Time");
                                faultDataModel.setFaultDescription(strVehicleTimeDays);
                                faultDataModel.setDtcCode(-1);
                                dtcDataList.add(faultDataModel);
                            }
                        } else if (strValue.equals("Vehicle_Time_ms")) {
                            strVehicleTimeMs = strUnitConv;
                            if(AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")){
                                faultDataModel.setEcuName("Vehicle Time");
                                faultDataModel.setFaultDescription(strVehicleTimeDays + " : " + strVehicleTimeMs);
                                faultDataModel.setDtcCode(-1);
                                dtcDataList.add(faultDataModel);
                            }
                        } else if (strValue.equals("Motor RPM")) {
                            faultDataModel.setEcuName(strValue);
                            faultDataModel.setFaultDescription(strUnitConv);
                            faultDataModel.setDtcCode(-1);
                            dtcDataList.add(faultDataModel);
                        } else {
                            faultDataModel.setEcuName(strValue);
                            faultDataModel.setFaultDescription(strUnitConv);
                            faultDataModel.setDtcCode(-1);
                            dtcDataList.add(faultDataModel);
                        }
                    } else {
                        // The sixteen fault-code slots are looked up by their value in
                        // FaultDetails; a code missing from that table produces no row.
                        if (strValue.equals("FaultLog_X_Code_1") || strValue.equals("FaultLog_X_Code_2") || strValue.equals("FaultLog_X_Code_3") ||
                                strValue.equals("FaultLog_X_Code_4") || strValue.equals("FaultLog_X_Code_5") || strValue.equals("FaultLog_X_Code_6") ||
                                strValue.equals("FaultLog_X_Code_7") || strValue.equals("FaultLog_X_Code_8") || strValue.equals("FaultLog_X_Code_9") ||
                                strValue.equals("FaultLog_X_Code_10") || strValue.equals("FaultLog_X_Code_11") || strValue.equals("FaultLog_X_Code_12") ||
                                strValue.equals("FaultLog_X_Code_13") || strValue.equals("FaultLog_X_Code_14") || strValue.equals("FaultLog_X_Code_15") ||
                                strValue.equals("FaultLog_X_Code_16")
                        ) {

                            String strDTCCodeValue = obj.get("Value").toString().replaceAll("\"", "");
                            if (fltDetailsObj.has(strDTCCodeValue)) {
                                JSONObject jsonDTCInfo = fltDetailsObj.getJSONObject(strDTCCodeValue);
                                JSONObject jsonSeverityObj = jsonDTCInfo.getJSONObject("Fault Severity");

                                faultDataModel.setEcuName(jsonDTCInfo.getString("ECU"));
                                faultDataModel.setFaultDescription(jsonDTCInfo.getString("Fault Description"));
                                // The severity column is chosen by car type: "FLA" uses the FLA
                                // column, and every other type reads the LiG column.
                                if (AppConstant.CARTYPE.equals("FLA")) {
                                    faultDataModel.setFaultSeverity(jsonSeverityObj.getString("FLA"));
                                } else {
                                    faultDataModel.setFaultSeverity(jsonSeverityObj.getString("LiG"));
                                }
                                // The DTC code is parsed from the table's string; a non-numeric
                                // entry throws and only this parameter is skipped by the inner
                                // catch.
                                faultDataModel.setDtcCode(Integer.parseInt(jsonDTCInfo.getString("DTC CODE")));
                                dtcDataList.add(faultDataModel);
                            }
                        } else if (strValue.equals("VCM SW Version")) {
                            String vcmVersion = Version.extractVcmVersion(obj.get("Value").toString().replaceAll("\"", ""));
                            faultDataModel.setEcuName(strValue);
                            faultDataModel.setFaultDescription(vcmVersion);
                            faultDataModel.setDtcCode(-1);
                            dtcDataList.add(faultDataModel);
                        } else if (strValue.equals("FaultLog_X_NewFaults")){

                        }else if (strValue.equals("Snap Shot index")){

                        } else {
                            // Any other entry is shown as its key and unquoted value.
                            String strValueForGenericData = obj.get("Value").toString().replaceAll("\"", "");
                            faultDataModel.setEcuName(strValue);
                            faultDataModel.setFaultDescription(strValueForGenericData);
                            faultDataModel.setDtcCode(-1);
                            dtcDataList.add(faultDataModel);
                        }
                    }
                    i++;
                }catch (Exception e){
                    // skip parameters that cannot be read
                }
            }
        }catch (Exception e){
            // Returns null rather than a partial list when parsing fails outside the per-entry
            // handling.
            Log.e("CCDT:","loadSnapshotTable -->"+e);
            return null;
        }
        return dtcDataList;
    }

    /**
     * Same hex mapping as the snapshot path, but through the FAULTATTRIBUTE layout in
     * FaultAttribute.json; the first response byte is passed along with the mapped JSON.
     */
    public static ArrayList<FaultDataModel> showFaultListAttribute(byte[] faultReason){
        try {
            String strFaultReason = AppUtility.ByteArraytoHexString(faultReason).trim().replace(" ","");
            String strJson = FileWrite.loadJSONFromAssetCommon("FaultAttribute.json");
            Mapper mapper = new Mapper();
            String strSnapshotJson = mapper.Parser(strJson, "CCDT", "LI", "FAULTATTRIBUTE", strFaultReason);
            return loadFaultAttributeTable(faultReason[0],strSnapshotJson);
        }catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            return null;
        }
    }

    /**
     * Builds attribute display rows in Parameters order, converting each value by its unit and
     * pairing each days entry with the ms entry that follows it; it returns null on any parse
     * error.
     */
    private static ArrayList<FaultDataModel> loadFaultAttributeTable(int faultReason, String strDTCInfoJson) {
        ArrayList<FaultDataModel> dtcDataList = new ArrayList<>();

        try{
            String strFirsOccurrenceTimeInDays = "",strFirsOccurrenceTimeInMs;
            String strLastOccurrenceTimeInDays = "",strLastOccurrenceTimeInMs;
            String strSinceResetTimeInDays = "",strSinceResetTimeInMs;
            String strVehicleRunTimeInDays = "",strVehicleRunTimeInMs;
            FaultDataModel faultDataModel;

            JsonObject jsonAsJsonObject = new Gson().fromJson(strDTCInfoJson, JsonElement.class).getAsJsonObject();
            JsonObject parameters = jsonAsJsonObject.get("Parameters").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entrySet = parameters.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                faultDataModel = new FaultDataModel();
                String strLabel = entry.getKey();
                JsonObject obj = parameters.get(strLabel).getAsJsonObject();
                if (obj.has("Unit")) {
                    String unit = obj.get("Unit").toString();
                    String value = obj.get("Value").toString();
                    unit = unit.replaceAll("\"", "");
                    value = value.replaceAll("\"", "");
                    String strUnitConv;
                    // Unit names are matched without regard to case: Ms values are formatted as a
                    // time of day, Days values as calendar days, and any other unit is appended
                    // after the raw value.
                    if (unit.equalsIgnoreCase("Ms")) {
                        strUnitConv = AppUtility.formatHHMMSS(Long.parseLong(value));
                    } else if (unit.equalsIgnoreCase("Days")) {
                        strUnitConv = AppUtility.msToCalendarDays(Integer.parseInt(value));
                    } else if (unit.equalsIgnoreCase("Miles")) {
                        // Miles are converted only when the stored distance unit is "Km"; an empty
                        // preference or any other unit keeps the original miles text.
                        String strUnit = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();
                        if (!strUnit.isEmpty()) {
                            if (strUnit.trim().equalsIgnoreCase("Km")) {
                                double km = AppUtility.mphTOkmph(Double.valueOf(value));
                                String converted_value = "";
                                // The "##.##" pattern keeps at most two decimals and drops
                                // trailing zeros, so a converted 16.0934 shows as "16.09 Km" and
                                // 16.0 shows as "16 Km".
                                converted_value += new DecimalFormat("##.##").format(km);
                                strUnitConv = converted_value + " Km";
                            } else {
                                strUnitConv = value + " " + unit;
                            }
                        } else {
                            strUnitConv = value + " " + unit;
                        }
                    } else {
                        strUnitConv = value + " " + unit;
                    }

                    if (strLabel.equals("First Occurance TimeStamp(Days)")){
                        strFirsOccurrenceTimeInDays = strUnitConv;
                    } else if (strLabel.equals("First Occurance Reset TimeStamp(Ms)")){
                        strFirsOccurrenceTimeInMs = strUnitConv;
                        // Time pairs add a row only for the three car types listed here; for other
                        // types the days and ms values are read but nothing is shown.
                        if(AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiC") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")){
                            faultDataModel.setEcuName("First Occurrence Time");
                            faultDataModel.setFaultDescription(strFirsOccurrenceTimeInDays + ":" + strFirsOccurrenceTimeInMs);
                            dtcDataList.add(faultDataModel);
                        }
                    } else if (strLabel.equals("LastOccur_Days")){
                        strLastOccurrenceTimeInDays = strUnitConv;
                    } else if (strLabel.equals("LastOccur_ms")){
                        strLastOccurrenceTimeInMs = strUnitConv;
                        if(AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiC") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")){
                            faultDataModel.setEcuName("Last Occurrence Time");
                            faultDataModel.setFaultDescription(strLastOccurrenceTimeInDays + ":" + strLastOccurrenceTimeInMs);
                            dtcDataList.add(faultDataModel);
                        }
                    } else if (strLabel.equals("LastOccur_SinceDays")){
                        strSinceResetTimeInDays = strUnitConv;
                    } else if (strLabel.equals("LastOccur_Sincems")){
                        strSinceResetTimeInMs = strUnitConv;
                        if(AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiC") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")){
                            faultDataModel.setEcuName("Last Occurrence Time - since Reset");
                            faultDataModel.setFaultDescription(strSinceResetTimeInDays + ":" + strSinceResetTimeInMs);
                            dtcDataList.add(faultDataModel);
                        }
                    } else if (strLabel.equals("Vehicle_Time_Days")){
                        strVehicleRunTimeInDays = strUnitConv;
                    } else if (strLabel.equals("Vehicle_Time_ms")){
                        strVehicleRunTimeInMs = strUnitConv;
                        if(AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiC") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")){
                            faultDataModel.setEcuName("Vehicle Time");
                            faultDataModel.setFaultDescription(strVehicleRunTimeInDays + ":" + strVehicleRunTimeInMs);
                            dtcDataList.add(faultDataModel);
                        }
                    } else {
                        // Any other unit-bearing entry becomes a row of its label and converted
                        // value; no DTC code is set on attribute rows.
                        faultDataModel.setEcuName(strLabel);
                        faultDataModel.setFaultDescription(strUnitConv);
                        dtcDataList.add(faultDataModel);
                    }
                } else {
                    // An entry with no Unit is shown as its unquoted value; it throws if Value is
                    // missing, which ends the whole table and returns null.
                    String value = obj.get("Value").toString();
                    value = value.replaceAll("\"", "");
                    faultDataModel.setEcuName(strLabel);
                    faultDataModel.setFaultDescription(value);
                    dtcDataList.add(faultDataModel);
                }
            }
        }catch (Exception e){
            Log.e("CCDT:","loadFaultAttributeTable -->"+e);
            return null;
        }
        return dtcDataList;
    }


    /**
     * Maps decoded active fault numbers to display rows; a null input returns null, and a failed
     * lookup anywhere returns null instead of a partial list.
     */
    public static ArrayList<FaultDataModel> updateActiveFaults(ArrayList<Integer> activeFaultsList){
        ArrayList<FaultDataModel> dtcDataList = new ArrayList<>();
        if(activeFaultsList == null){
            return null;
        }
        JSONObject jsonDTCInfo;
        JSONObject jsonSeverityObj;
        try {
            JSONObject fltDetailsObj = AppUtility.ReadActiveJSONObject(CCDTDiagApp.getAppContext(),"ActiveFault.json").getJSONObject("CCDT").getJSONObject("DataID").getJSONObject("FaultDetails");

            for (int i=0;i<activeFaultsList.size();i++){
                int dtc = activeFaultsList.get(i);
                // Only fault numbers 1 to 161 are looked up; zero, negative and larger numbers are
                // skipped, and duplicates give duplicate rows.
                if (dtc > 0 && dtc <= 161 ) {
                    FaultDataModel faultDataModel = new FaultDataModel();
                    // The number is used as the string key into FaultDetails, so 12 reads entry
                    // "12"; a missing key throws and the whole call returns null.
                    jsonDTCInfo = fltDetailsObj.getJSONObject(dtc + "");
                    jsonSeverityObj = jsonDTCInfo.getJSONObject("Fault Severity");
                    if (AppConstant.CARTYPE.equals("FLA")){
                        faultDataModel.setFaultSeverity(jsonSeverityObj.getString("FLA"));
                    } else {
                        faultDataModel.setFaultSeverity(jsonSeverityObj.getString("LiG"));
                    }
                    faultDataModel.setFaultDescription(jsonDTCInfo.getString("Fault Description"));
                    faultDataModel.setDtcCode(Integer.parseInt(jsonDTCInfo.getString("DTC CODE")));
                    faultDataModel.setEcuName(jsonDTCInfo.getString("ECU"));
                    dtcDataList.add(faultDataModel);
                }
            }
        } catch (Exception e){
            Log.e("CCDT:","LoadActiveFaultTable -->"+e);
            return null;
        }
        return dtcDataList;
    }

    /**
     * Decodes one fault set from the raw list-all response, where byte 10 is the set number and
     * byte 11 the number of faults in it, then filters rows for the given tab; it returns null on
     * failure.
     */
    public static ArrayList<FaultDataModel> updateListAllFaults(byte[] activeFaultsList,int isHealTab){
        try {
            int faultSet = activeFaultsList[10];
            int faultCountForThisSet = activeFaultsList[11];
            ArrayList<FaultDataModel> tempDTCList = getFaultsListForAFaultSet(activeFaultsList,faultSet,faultCountForThisSet);
            for(int i=0;i<tempDTCList.size();i++){
                // Tab 6 drops faults with no total count and tab 7 drops faults with no count
                // since reset; both also drop rows whose description is empty, and any other tab
                // value keeps every row.
                if(isHealTab==6){
                    Iterator<FaultDataModel> it = tempDTCList.iterator();
                    while (it.hasNext()) {
                        FaultDataModel fault = it.next();
                        if (fault.getFaultCountTotal() == 0 || fault.getFaultDescription().isEmpty()) {
                            it.remove();
                        }
                    }
                }
                else if(isHealTab==7){
                    Iterator<FaultDataModel> it = tempDTCList.iterator();
                    while (it.hasNext()) {
                        FaultDataModel fault = it.next();
                        if (fault.getFaultCountSinceReset() == 0 || fault.getFaultDescription().isEmpty()) {
                            it.remove();
                        }
                    }
                }
            }
            return tempDTCList;
        }catch (Exception e){
            Log.e("CCDT :: ","ListAllFaultResponse -->"+e);
            return null;
        }
    }


    /**
     * Builds the list in two steps that must stay in this order: the count pass creates one model
     * per fault, and the details pass then fills those same models by index.
     */
    private static ArrayList<FaultDataModel> getFaultsListForAFaultSet(byte[] values,int faultSet,int  faultCountForThisSet){

        ArrayList<FaultDataModel> tempDTCList = new ArrayList<>();
        try{
            Log.i("Faults for set "+faultSet,Arrays.toString(values));
            extractFaultCountAndSinceResetCount(values,tempDTCList);
            extractOtherFaultDetails(values,faultSet,tempDTCList);
        }
        catch (Exception e){
            // Errors are only logged, so the caller may get a partly filled list rather than null.
            Log.e("FaultDataManager :: ","getFaultsListForAFaultSet -->"+e);
        }
        return tempDTCList;
    }

    /**
     * Fills active flags, severity, description, DTC code and ECU on the models created by the
     * count pass; it assumes that pass created at least faultCountForThisSet entries.
     */
    private static void extractOtherFaultDetails(byte[] values,int faultSet,ArrayList<FaultDataModel> tempDTCList){
        try {
            int faultCountForThisSet = values[11];
            int count2 = 0;
            // bytes 12..19 hold one active-fault bit per fault, least significant bit first
            for (int i = 12; i <= 19; i++) {
                int tempInt = values[i];
                for (int j = 0; j < 8; j++) {
                    tempDTCList.get(count2).setActiveFault(((tempInt & 0x1) == 1));
                    tempInt = tempInt >>1;
                    // Stops as soon as the last fault of the set has its flag, so with 10 faults
                    // only bytes 12 and 13 are read.
                    if(count2 == faultCountForThisSet-1) break;
                    count2++;
                }
                if(count2 == faultCountForThisSet-1) break;
            }
            // Each set covers 30 codes, so set 2 starts from 30 and the loop looks up codes 31, 32
            // and onward.
            int actualFaultCode = (faultSet - 1)* 30;
            JSONObject jsonDTCInfo,jsonSeverityObj;
            JSONObject fltDetailsObj = AppUtility.ReadActiveJSONObject(CCDTDiagApp.getAppContext(), "ActiveFault.json").getJSONObject("CCDT").getJSONObject("DataID").getJSONObject("FaultDetails");
            for (int i = 0; i < faultCountForThisSet; i++) {
                actualFaultCode++;
                jsonDTCInfo = fltDetailsObj.getJSONObject(actualFaultCode+"");
                jsonSeverityObj = jsonDTCInfo.getJSONObject("Fault Severity");
                if (AppConstant.CARTYPE.equals("FLA")){
                    tempDTCList.get(i).setFaultSeverity(jsonSeverityObj.getString("FLA"));
                } else {
                    tempDTCList.get(i).setFaultSeverity(jsonSeverityObj.getString("LiG"));
                }
                tempDTCList.get(i).setFaultDescription(jsonDTCInfo.getString("Fault Description"));
                tempDTCList.get(i).setDtcCode(Integer.parseInt(jsonDTCInfo.getString("DTC CODE")));
                tempDTCList.get(i).setEcuName(jsonDTCInfo.getString("ECU"));
                // Code 161 is the last one looked up, so a set that would reach past it stops
                // filling rows there.
                if(actualFaultCode == 161 ) break;
            }
        }catch (Exception e){
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Reads two four-byte counts per fault starting at byte 20, total first and since-reset
     * second, so fault n uses bytes 20 + 8(n - 1) through 27 + 8(n - 1); a response too short for
     * the declared count throws, and the faults read so far are kept.
     */
    private static void extractFaultCountAndSinceResetCount(byte[] values,ArrayList<FaultDataModel> tempDTCList){
        try {
            int faultCountForThisSet = values[11];
            int startIndex = 20;
            for (int i = 1; i <=faultCountForThisSet; i++) {
                FaultDataModel faultData = new FaultDataModel();
                byte[]  faultCount = Arrays.copyOfRange(values,startIndex,startIndex+4);
                faultData.setFaultCountTotal(AppUtility.FourbyteArraytoInt(faultCount));
                startIndex += 4;
                // If the offset reaches 500 after the total is read, the loop stops and that fault
                // is not added to the list.
                if(startIndex==500)break;
                byte[]  faultCountSinceReset = Arrays.copyOfRange(values, startIndex,startIndex+4);
                faultData.setFaultCountSinceReset(AppUtility.FourbyteArraytoInt(faultCountSinceReset));
                startIndex += 4;
                tempDTCList.add(faultData);
            }
        }catch (Exception e){
            Log.e("FaultDataManager :: ","extractFaultCountAndSinceResetCount -->"+e);
        }
    }

    /**
     * Records ActiveFault as the expected response in preferences before the request is sent, so
     * the value is already stored when the reply comes back, then sets request type 3 for the
     * given fault set and sends it.
     */
    public static void setRequestParametersForActiveFaults(int faultSet,Context context){
        PrefManager.setStringDefaults("ResponseFor","ActiveFault",context);
        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(3,"ActiveFault",faultSet);
        AppUtility.sendRequestToService(context);
    }

    /**
     * Builds one row per snapshot from the parallel days and ms lists, numbering them from 1;
     * missing keys or unequal list lengths throw and return null.
     */
    public static ArrayList<FaultDataModel> updateFaultsSnapshotList(HashMap<String, ArrayList<Integer>> snapShotData){
        try{

            int snapShotTime = snapShotData.get("SnapShot_Time_Days").size();
            ArrayList<FaultDataModel> tempDTCList = new ArrayList<>();
            // An empty days list returns an empty list and no Vehicle Time row.
            if(snapShotTime>0) {
                for (int i = 0; i< snapShotTime; i++) {
                    FaultDataModel faultData = new FaultDataModel();
                    String strSnapShot1Ms = AppUtility.formatHHMMSS(Long.parseLong(snapShotData.get("SnapShot_Time_Ms").get(i).toString()));
                    String strSnapShot1Days = AppUtility.msToCalendarDays(Integer.parseInt(snapShotData.get("SnapShot_Time_Days").get(i).toString()));
                    faultData.setEcuName("SnapShot "+ (i+1));
                    faultData.setDtcCode((i+1));
                    faultData.setFaultDescription(strSnapShot1Days + ":" + strSnapShot1Ms );
                    tempDTCList.add(faultData);
                }
                // For the two lithium golf types, the last snapshot's time is repeated as a
                // Vehicle Time row whose code equals the snapshot count.
                if(AppConstant.CARTYPE.equals(AppConstant.LionGolf) || AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
                    FaultDataModel faultDataVehicleTime = new FaultDataModel();
                    String strVehicleTimeMs = AppUtility.formatHHMMSS(Long.parseLong(snapShotData.get("SnapShot_Time_Ms").get(snapShotTime - 1).toString()));
                    String strVehicleTimeDays = AppUtility.msToCalendarDays(Integer.parseInt(snapShotData.get("SnapShot_Time_Days").get(snapShotTime - 1).toString()));
                    faultDataVehicleTime.setEcuName("Vehicle Time");
                    faultDataVehicleTime.setDtcCode((snapShotTime));
                    faultDataVehicleTime.setFaultDescription(strVehicleTimeDays + ":" + strVehicleTimeMs);
                    tempDTCList.add(faultDataVehicleTime);
                }
            }
            return tempDTCList;
        }catch (Exception e){
            Log.e("CCDT ::","Exception in updateFaultsSnapshotList -->"+e);
            return null;
        }
    }

    /**
     * Sends a configuration write built from the map; entries with a null value are skipped, and
     * the order of the pairs follows the HashMap's iteration order.
     */
    public static void writeSelectedValues(HashMap<String,Integer>propertiesList){
        ArrayList<Object> dataList = new ArrayList<>();
        ArrayList<Object> keySet = new ArrayList<>();
        for(Map.Entry<String,Integer> map : propertiesList.entrySet()){
            if(map.getValue()!=null){
                dataList.add(map.getValue());
                keySet.add(map.getKey());
            }
        }
        // A write entry with value 1 is always appended last, after every selected property.
        dataList.add(1);
        keySet.add("VCM NV Memory Write");
        // The expected response tag is stored before the service is started, so it is in place
        // before any reply arrives.
        PrefManager.setStringDefaults("ResponseFor", "WriteConfigReq", CCDTDiagApp.getAppContext());
        // The value and key lists are passed in matching order, and their common size is passed as
        // the parameter count.
        CCDTDiagApp.startIntentServiceWithGivenExtras(10, 1, PrefManager.getIntDefault("SessionID",CCDTDiagApp.getAppContext()), 0, 0, dataList.size(), keySet, dataList, new byte[0], "", "");
    }

    /**
     * Collects one display string per Parameters entry of the write response, in document order; a
     * null or empty input gives an empty list, and a parse error returns null.
     */
    public static ArrayList<String> loadWriteConfigResponse(String responseValues) {
        ArrayList<String> writeConfigRes = new ArrayList<>();
        String value;
        try {
            Gson gson = new Gson();
            if (null != responseValues && responseValues != "") {
                JsonElement jsonAsJsonObject = gson.fromJson(responseValues, JsonElement.class);
                if (null != jsonAsJsonObject && !jsonAsJsonObject.isJsonNull()) {
                    JsonObject jsonObject = jsonAsJsonObject.getAsJsonObject();

                    if (null != jsonObject && !jsonObject.isJsonNull()) {
                        JsonElement jsonArray = jsonObject.get("Parameters");

                        if (null != jsonArray && !jsonArray.isJsonNull()) {
                            JsonObject getDataparam = jsonArray.getAsJsonObject();

                            if (null != getDataparam && !getDataparam.isJsonNull()) {
                                for (Map.Entry<String, JsonElement> entry : getDataparam.entrySet()) {
                                    JsonElement getDataparam_Json = getDataparam.get(entry.getKey());

                                    if (null != getDataparam_Json && !getDataparam_Json.isJsonNull()) {
                                        JsonObject getDataparam_JsonObj = getDataparam_Json.getAsJsonObject();

                                        // A value with a unit is shown as "value unit"; an empty
                                        // value stays empty and gets no unit, so blank entries
                                        // never show a unit on its own.
                                        if (getDataparam_JsonObj.has("Unit")) {

                                            String Unit = getDataparam_JsonObj.get("Unit").toString() != null && getDataparam_JsonObj.get("Unit").toString() != "" ? getDataparam_JsonObj.get("Unit").toString().replaceAll("\"", "") : "";
                                            if(getDataparam_JsonObj.has("Value") && getDataparam_JsonObj.get("Value").toString() != null && getDataparam_JsonObj.get("Value").toString() != ""){
                                                value = getDataparam_JsonObj.get("Value").toString().replaceAll("\"", "");
                                            }else{
                                                value = "";
                                            }

                                            if(value != null && value.length() > 0 ){
                                                value = value + " " + Unit;
                                            }else {
                                                value = "";
                                            }
                                        } else {
                                            // Entries without a unit are shown as the bare
                                            // unquoted value, or an empty string when Value is
                                            // absent.
                                            if(getDataparam_JsonObj.has("Value") && getDataparam_JsonObj.get("Value").toString() != null && getDataparam_JsonObj.get("Value").toString() != ""){
                                                value = getDataparam_JsonObj.get("Value").toString().replaceAll("\"", "");
                                            }else{
                                                value = "";
                                            }
                                        }
                                        // Exactly one string is added per non-null entry, so list
                                        // positions line up with the order of the response's
                                        // parameters.
                                        writeConfigRes.add(value);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            writeConfigRes = null;
        }
        return writeConfigRes;
    }
}
