/*
 * Drives the WRITE page: it reads parameter definitions from the WriteConfig.json asset, asks a
 * background service for their current values, turns the returned strings into display rows, and
 * converts the user's edits back into integer values for a write request. The items list parsed by
 * getDataFromJson is walked by updateWriteConfigData twice. A pass without a response builds the
 * parameter ID list stored in AppConstant.hmParameterID under "WriteGeneralId". When the service
 * broadcasts "WriteGeneralId", the receiver passes the response list back in, and its entries are
 * matched to items by position. User edits collect in static WriteUtility maps, which
 * writeSelectedValues drains into writeConfigParam before sending. saveAllConfigData and
 * loadAllConfigData keep the rows in the car-specific SharedPreferences.
 */
package com.cc.ccdtdiagapp.utilities.presenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndResUtilities;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.model.WriteJsonItem;
import com.cc.ccdtdiagapp.utilities.model.WritePageItem;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.DST;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.TimeUtility;
import com.cc.ccdtdiagapp.utilities.others.WriteUtility;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WritePagePresenter {

    /**
     * Set to true only by loadAllConfigData and reset to false by writeSelectedValues,
     * saveAllConfigData and every broadcast received; being static, it is shared by all presenter
     * instances.
     */
    public static boolean isLoadBtnCLicked;
    View view;
    Activity activity;
    /**
     * Parameter definitions parsed from WriteConfig.json; their order decides both the order of
     * the requested IDs and which response slot each row reads, so it must not change between the
     * two updateWriteConfigData passes.
     */
    List<WriteJsonItem> items;
    /**
     * Last list received on the "WriteGeneralId" action, kept so loadAllConfigData can rebuild
     * rows without a new request; it becomes null if a broadcast carries no "responseBytes" extra.
     */
    ArrayList<String> lastResponse = new ArrayList<>();
    /**
     * Title to integer value for the next write; filled by writeSelectedValues, cleared after a
     * send and at the start of loadAllConfigData.
     */
    HashMap<String, Integer> writeConfigParam = new HashMap<>();
    /**
     * Rows built by the latest updateWriteConfigData call; null until that first call, so saving
     * or loading earlier throws inside their try blocks and is only logged.
     */
    List<WritePageItem> writePageItems;

     WriteJsonItem writeItem = new WriteJsonItem();

    /**
     * Reverse speed limits in mph; writeSelectedValues converts them to km/h when the distance
     * unit is Km and rounds them to one decimal, so in mph the accepted range is 0.1 to 7.6
     * inclusive.
     */
    private static final double MAX_REVERSE_SPEED_MAX_LIMIT = 7.6;
    private static final double MAX_REVERSE_SPEED_MIN_LIMIT = 0.1;

    /**
     * Callbacks the presenter drives: the progress bar around updateWriteConfigData and the list
     * of rows it produces.
     */
    public interface View{
        void showProgressBar();
        void hideProgressBar();
        void updateRecyclerView(List<WritePageItem> writePageItems);
    }

    /**
     * The activity is later cast to SubHome, so anything else makes those casts throw
     * ClassCastException.
     */
    public WritePagePresenter(View view, Activity activity){
       this.activity = activity;
       this.view = view;
    }

    //To register the broadcast listeners to receive the responses from service class
    public void registerIntent(Context context) {

        // Dropping edits left from an earlier visit keeps writeSelectedValues from sending stale
        // values.
        WriteUtility.editTextItems.clear();
        WriteUtility.spinnerItems.clear();
        WriteUtility.timerItems.clear();
        WriteUtility.spinnerValues.clear();

        // The receiver handles exactly these three actions; any other action falls through its
        // switch without effect.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("WriteGeneralId");
        intentFilter.addAction("ConfigUpdatedResponse");
        intentFilter.addAction("ResponseFailure");
        // Registered on the application context's LocalBroadcastManager, so it stays active until
        // unRegisterIntent is called with the same receiver.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mWriteConfigMessageReceiver, intentFilter);

        // The request goes out only after the receiver is registered, so the reply broadcast
        // cannot arrive while nothing is listening.
        sendReadRequest(context);
    }

    //To un-register the broadcast listeners
    public void unRegisterIntent(Activity activity) {
        // Unregisters the same receiver instance registered in registerIntent and hides the soft
        // keyboard for the given activity.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mWriteConfigMessageReceiver);
        CCDTDiagApp.hideKeyboard(activity);
    }

    //To send request to the service to get the Current values for the parameters mentioned in WriteConfig.json for WRITE page.
    public void sendReadRequest(Context context) {
        // Subscribes under the key "WriteGeneralId", the same key used for the reply action and
        // for the ID list that updateWriteConfigData puts in AppConstant.hmParameterID.
        RequestParams.getRequestParams(context)
                .setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "WriteGeneralId", 0);
        AppUtility.sendRequestToService(context);
    }

    //Method to read the vehicle specific config data from Json which is required for WRITE page.
    public void getDataFromJson(Context context){
        // Clears values loaded earlier from preferences so they are not mixed with the freshly
        // parsed config.
        WriteUtility.savedValMap.clear();
        ArrayList<Object> defaultsArr = new ArrayList<>();
        String jsonFileData = WriteUtility.getJsonFromAssets(context, "WriteConfig.json");
        Type listType = new TypeToken<List<WriteJsonItem>>() {
        }.getType();
        // If the asset text is empty, Gson returns null and the requireNonNull below throws; this
        // method has no catch, so the exception reaches the caller.
        items = new Gson().fromJson(jsonFileData, listType);
        // Only the "Wheel RPM to MPH" entry is processed; the loop stops at the first entry with
        // that name.
        for (int i=0; i<Objects.requireNonNull(items).size(); i++){
            String title = items.get(i).getParamName();
            if (title.equals("Wheel RPM to MPH")) {
                // The update values hold one object per vehicle type; each object whose
                // "VehicleType" equals AppConstant.CARTYPE adds its "Lifted" or "NonLifted" array,
                // chosen by WriteUtility.isLiftedVehicle(). If several objects match, all their
                // entries are appended.
                JsonArray values = items.get(i).getUpdateValues();
                for (int j=0; j<values.size(); j++){
                    JsonObject jsonObject = values.get(j).getAsJsonObject();
                    String vehicleType = jsonObject.get("VehicleType").getAsString();
                    if (vehicleType.equals(AppConstant.CARTYPE)){
                        if (WriteUtility.isLiftedVehicle()) {
                            JsonArray jsonArray = jsonObject.getAsJsonArray("Lifted");
                            for (int k=0; k<jsonArray.size(); k++){
                                defaultsArr.add(jsonArray.get(k));
                            }
                        }
                        else {
                            JsonArray jsonArray = jsonObject.getAsJsonArray("NonLifted");
                            for (int k=0; k<jsonArray.size(); k++){
                                defaultsArr.add(jsonArray.get(k));
                            }
                        }

                    }
                }
                // Hands the collected choices, which may be empty when no vehicle type matched, to
                // AppUtility under the parameter title; updateWriteConfigData asks
                // AppUtility.getDefaultsArrList for spinner choices by that same title.
                AppUtility.setDefaultsArrList(title, defaultsArr, CCDTDiagApp.getAppContext());
                break;
            }
        }

    }

    //Update data on the UI (WRITE page) that we read from the service
     public void updateWriteConfigData(Context context, boolean hasResponse, ArrayList<String> result) {
        // hideProgressBar is reached only when an exception escapes to the outer catch; the normal
        // path returns right after updateRecyclerView.
        view.showProgressBar();
        try {
            // A unit of "Km" (any case) makes speeds display in km/h and makes the stored speed
            // limits km/h values as well.
            String distanceUnit = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();
            // Filled only when hasResponse is false, then stored as the ID list for the next
            // subscribe request.
            ArrayList<Object> parameterIDsList = new ArrayList<>();
            writePageItems = new ArrayList<>();
            // Index into result; it advances once per included row and once more for DRL. Skipped
            // items advance nothing, just as they add no ID, so the request list and the response
            // list stay aligned.
            int resultIndex = 0;
            for (int i = 0; i < Objects.requireNonNull(items).size(); i++) {

                // Items with no vehicle type list get no row and no requested ID.
                if (items.get(i).getVehicleType() == null || items.get(i).getVehicleType().size() <= 0) {
                    continue;
                }
                boolean appliesToCar = false;

                // When the non-lifted Vanguard consumer flag is set, only Consumer_Briggs_Non_LSV
                // matches. When the lifted flag is set, only Consumer_Briggs_LSV matches.
                // Otherwise the entry must equal AppConstant.CARTYPE.
                for (int j = 0; j < items.get(i).getVehicleType().size(); j++) {
                    if (AppConstant.isNonLiftedVanguardConsumer) {
                        if(items.get(i).getVehicleType().get(j).equals(AppConstant.Consumer_Briggs_Non_LSV)) {
                            appliesToCar = true;
                            break;
                        }
                    }else if(AppConstant.isLiftedVanguardConsumer){
                        if(items.get(i).getVehicleType().get(j).equals(AppConstant.Consumer_Briggs_LSV)) {
                            appliesToCar = true;
                            break;
                        }
                    }else if(items.get(i).getVehicleType().get(j).equals(AppConstant.CARTYPE)) {
                        appliesToCar = true;
                        break;
                    }
                }
                if (!appliesToCar) {
                    continue;
                }

                WritePageItem writePageItem = new WritePageItem();
                String title = items.get(i).getParamName();

                // Only the displayed title changes; the local title keeps the JSON name, so the
                // switch and spinner lookup still use "Switched Acc Output". writeSelectedValues
                // maps the two display names back to it.
                if(title.equals("Switched Acc Output")){
                    if(AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs) || AppConstant.CARTYPE.equals(AppConstant.FLAGolf)){
                        writePageItem.setTitle("Dash Accent Lights");

                    }else if(AppConstant.CARTYPE.equals(AppConstant.BAS_GL)){
                        writePageItem.setTitle("FT+ RFID Reader");
                    }
                    else {
                        writePageItem.setTitle(title);
                    }
                }
                else {
                    writePageItem.setTitle(title);
                }

                // The first pass only records IDs and leaves values blank; the rows are still
                // shown with their spinner choices.
                if (!hasResponse) {

                    if(title.equals("DRL")) {
                        parameterIDsList.add(items.get(i).getRegister() +"");
                        // DRL requests two registers, so its response occupies two slots. The
                        // extra resultIndex++ in the DRL case plus the resultIndex++ at the loop
                        // end together advance past both.
                        parameterIDsList.add("334");
                    }
                    else {
                        parameterIDsList.add(items.get(i).getRegister() + "");
                    }
                    writePageItem.setGet_value("");
                } else {

                    try {
                        // Each case turns the raw response string for this slot into display text;
                        // the switch uses the JSON name, not the display title.
                        switch (title) {
                            case "DRL": {
                                // DRL reads two consecutive slots, its own and the next one, and
                                // combines them through WriteUtility.readDRL.
                                String high = result.get(resultIndex);
                                String low = result.get(resultIndex + 1);
                                writePageItem.setGet_value(WriteUtility.readDRL(high,low));
                                resultIndex++;
                                break;
                            }
                            case "Car Time Zone": {
                                String timezoneID = result.get(resultIndex);
                                // A zone ID that DST cannot name is shown as the UTC label.
                                if (DST.getZoneName(timezoneID).isEmpty() || DST.getZoneName(timezoneID) == null) {
                                    writePageItem.setGet_value("(UTC) Coordinated Universal Time");
                                } else {
                                    writePageItem.setGet_value(DST.getZoneName(result.get(resultIndex)));
                                }
                                break;
                            }
                            case "DBR Resistance": {
                                String resistance = result.get(resultIndex);
                                // Commas become dots so that "0,90 OHMS" matches like "0.90 OHMS";
                                // values matching neither are shown as the original, unconverted
                                // string.
                                if (resistance.contains(",")){
                                    resistance = resistance.replaceAll(",", ".");
                                }
                                if (resistance.equalsIgnoreCase("0.00 OHMS")){
                                    writePageItem.setGet_value("Disable");
                                } else if (resistance.equalsIgnoreCase("0.90 OHMS")){
                                    writePageItem.setGet_value("Enable");
                                } else {
                                    writePageItem.setGet_value(result.get(resultIndex));
                                }
                                break;
                            }
                            case "OffPeak Charging Start Time":
                            case "OffPeak Charging End Time": {
                                // The slot holds a time in milliseconds, which is formatted in the
                                // zone saved as "AppTimeZone", or "UTC" if none was saved; a null
                                // slot leaves the row's value unset.
                                String offPeakUTCTime = result.get(resultIndex);
                                if (offPeakUTCTime != null) {
                                    String timeZoneID = PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC");
                                    writePageItem.setGet_value(TimeUtility.timeFromZone(TimeUtility.StringMilliSecondsToLong(offPeakUTCTime), timeZoneID));
                                }
                                break;
                            }
                            case "Maximum Forward Speed":
                            case "Maximum Reverse Speed": {
                                // The unit text is cut off at the first whitespace, so "15.5 MPH"
                                // becomes 15.5 before conversion; the km/h value is formatted to
                                // at most one decimal and shown with a space and "KMPH".
                                if (distanceUnit.equalsIgnoreCase("Km")){
                                     // A comma decimal is turned into a dot because parseDouble
                                     // accepts only a dot.
                                     double value = AppUtility.mphTOkmph(Double.parseDouble(result.get(resultIndex).replaceAll("\\s.*","").replaceAll(",", ".")));
                                     // DecimalFormat uses the default locale, so this text can
                                     // carry a comma as the decimal mark; that is why later
                                     // readers of these values swap commas for dots.
                                     String distance = "" + new DecimalFormat("##.#").format(value);
                                     writePageItem.setGet_value(distance + activity.getResources().getString(R.string.character_space) + "KMPH");

                                }
                                else {
                                    writePageItem.setGet_value(result.get(resultIndex));
                                }
                                break;
                            }
                            case "Performance Profile": {
                                writePageItem.setGet_value(WriteUtility.getPPFValue(result.get(resultIndex)));
                                break;
                            }
                            case "Display": {
                                String val = result.get(resultIndex);
                                // Any value mentioning "Touch Screen" is shown with one fixed
                                // label; other values are shown as received.
                                if (val.contains("Touch Screen")){
                                    writePageItem.setGet_value("7\" Touch Screen");
                                } else {
                                    writePageItem.setGet_value(result.get(resultIndex));
                                }
                                break;
                            }

                            case "Timeout: Key In Run":
                            case "Timeout: Key in Accessory":
                            case "Timeout: Key off lighting":
                            case "Horn Timeout- Key off": {
                                String readVal = result.get(resultIndex);
                                // The seconds unit is stripped before
                                // AppUtility.timeoutDataInterpretation turns the number into
                                // display text.
                                readVal = TimeUtility.removeSecUnit(readVal);
                                writePageItem.setGet_value(AppUtility.timeoutDataInterpretation(readVal));
                                break;
                            }
                            default:
                                writePageItem.setGet_value(result.get(resultIndex));
                                break;
                        }
                    } catch (Exception e) {
                        FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                        writePageItem.setGet_value("");
                    }
                }

                writePageItem.setPost_value("");
                try {
                    // Spinner choices are looked up by JSON name; the Performance Profile list is
                    // first passed through WriteUtility.setPPFValue. Without a list, the row keeps
                    // an empty post value.
                    ArrayList<Object> spinnerArrayList = AppUtility.getDefaultsArrList(title, context);
                    if (spinnerArrayList != null){
                        if (title.equals("Performance Profile")){
                            spinnerArrayList = WriteUtility.setPPFValue(spinnerArrayList);
                        }
                        writePageItem.setPost_value_spinner(WriteUtility.convertArrayListToStringArray(spinnerArrayList));
                    }
                    else {
                        writePageItem.setPost_value("");
                    }
                } catch (Exception e) {
                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                    writePageItem.setPost_value("");
                }
                writePageItems.add(writePageItem);
                // One step per included row; DRL's second slot was consumed by its extra step
                // above.
                resultIndex++;
            }
            try {
                if (hasResponse) {
                    // The two values after the listed parameters hold the car's minimum and maximum speed
                    String minSpeedVal = result.get(resultIndex);
                    Log.i("Max nd Min", minSpeedVal + " -- " + result.get(resultIndex + 1));
                    // Both limits are cut at the first whitespace and have commas swapped for
                    // dots, so "19,5 MPH" parses as 19.5. They are converted to km/h when needed
                    // and saved with one decimal as CAR_MIN_SPEED and CAR_MAX_SPEED, the bounds
                    // writeSelectedValues checks forward speed against.
                    String maxSpeedStr = result.get(resultIndex + 1).replaceAll("\\s.*", "");
                    double maxSpeed = Double.parseDouble(maxSpeedStr.contains(",") ? maxSpeedStr.replaceAll(",", ".") : maxSpeedStr);
                    String minSpeedStr = minSpeedVal.replaceAll("\\s.*", "");
                    double minSpeed = Double.parseDouble(minSpeedStr.contains(",") ? minSpeedStr.replaceAll(",", ".") : minSpeedStr);
                    if (distanceUnit.equalsIgnoreCase("Km")) {
                        maxSpeed = AppUtility.mphTOkmph(maxSpeed);
                        minSpeed = AppUtility.mphTOkmph(minSpeed);
                    }
                    SharedPreferences.Editor prefEditor = PrefManager.getCarSpecificSharedPreManager().edit();
                    prefEditor.putString("CAR_MAX_SPEED", "" + new DecimalFormat("##.#").format(maxSpeed));
                    prefEditor.putString("CAR_MIN_SPEED", "" + new DecimalFormat("##.#").format(minSpeed));
                    prefEditor.apply();
                } else {
                    // These two IDs are appended after every listed parameter, so their responses
                    // arrive at result[resultIndex] and result[resultIndex+1] once the loop ends.
                    // They are read there as the minimum and maximum speed.
                    parameterIDsList.add("106");
                    parameterIDsList.add("107");
                    // Replaces any earlier list under this key, so a later pass without a response
                    // rebuilds the request from the current items.
                    AppConstant.hmParameterID.put("WriteGeneralId", parameterIDsList);
                }
            } catch (Exception e) {
                // A response lacking the two trailing speed slots lands here; the limits stay as
                // previously saved and the rows are still displayed.
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - updateWriteConfigData(1)", CCDTDiagApp.getAppContext());
            }
            view.updateRecyclerView(writePageItems);
            ((SubHome)activity).leftScrollEnable();
            return;
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - updateWriteConfigData(2)", CCDTDiagApp.getAppContext());
        }
        view.hideProgressBar();
        ((SubHome)activity).leftScrollEnable();
    }

    //To collect the selected values of writable parameters and send the write request.
    public void writeSelectedValues(Context context) {
        // Reset on entry; if values are sent, it is reset again after the send.
        isLoadBtnCLicked = false;
        try {

            // Edited text fields cover forward speed, reverse speed and Low SOC Warning; other
            // titles in this map are ignored.
            if (WriteUtility.editTextItems.size() > 0) {
                for (Map.Entry<String, String> entry : WriteUtility.editTextItems.entrySet()) {
                    String title = entry.getKey();
                    String value = entry.getValue();
                    // Commas become dots so parseDouble and parseInt accept locale-formatted
                    // entries.
                    if (value.contains(",")){
                        value = value.replaceAll(",", ".");
                    }
                    if(title.equals("Maximum Forward Speed")){
                        if(!value.isEmpty()) {
                            // Bounds saved by updateWriteConfigData in the display unit. If they
                            // were never saved, both default to "-1", so any entry of 0 or more
                            // exceeds the maximum and is rejected.
                            String minSpeed = PrefManager.getCarSpecificSharedPreManager().getString("CAR_MIN_SPEED", "-1");
                            String maxSpeed = PrefManager.getCarSpecificSharedPreManager().getString("CAR_MAX_SPEED", "-1");
                            if (minSpeed.contains(",")){
                                minSpeed = minSpeed.replaceAll(",", ".");
                            }
                            if (maxSpeed.contains(",")){
                                maxSpeed = maxSpeed.replaceAll(",", ".");
                            }
                            // A lone decimal mark is rejected up front. Other unparsable text
                            // makes parseDouble throw into the outer catch, which aborts the whole
                            // write with nothing sent.
                            if (value.equals(".") || value.equals(",")){
                                AppUtility.showToastAtCenter(R.string.valid_value_alert, minSpeed, Toast.LENGTH_SHORT, Gravity.CENTER);
                                return;
                            }
                            double maxForwardSpeed = Double.parseDouble(value);
                            // The toast shows only the minimum, even when the entry fails the
                            // maximum.
                            if(maxForwardSpeed < Double.parseDouble(minSpeed) || maxForwardSpeed > Double.parseDouble(maxSpeed)) {
                                AppUtility.showToastAtCenter(R.string.valid_value_alert, minSpeed, Toast.LENGTH_SHORT, Gravity.CENTER);
                                return;
                            } else if (!value.isEmpty()){
                                // Km entries are converted back to mph, formatted to one decimal
                                // with commas fixed, and then passed to
                                // AppUtility.StingIntoMultipleFactorTen. If the unit preference is
                                // empty, nothing is stored for this title.
                                String unit = PrefManager.getPrefManager(context).getDistanceUnit();
                                if (!unit.isEmpty()) {
                                    if (unit.trim().equalsIgnoreCase("Km")){
                                        double mpheValToSend = AppUtility.kmphTOmph(maxForwardSpeed);
                                        String distance = "" + new DecimalFormat("##.#").format(mpheValToSend);
                                        if(distance.contains(",")){
                                            distance = distance.replaceAll(",", ".");
                                        }
                                        writeConfigParam.put(title, AppUtility.StingIntoMultipleFactorTen(distance));
                                    } else {
                                        writeConfigParam.put(title, AppUtility.StingIntoMultipleFactorTen(value));
                                    }
                                }
                            }

                        }
                    }else if(title.equals("Maximum Reverse Speed")){
                        // An empty entry or "NA" means no change and adds nothing to the write.
                        if(!value.isEmpty() && !value.equals("NA")) {
                            try {
                                if (value.equals(".")){
                                    AppUtility.showToastAtCenter(R.string.valid_value_alert, "0.1", Toast.LENGTH_SHORT, Gravity.CENTER);
                                    return;
                                }
                                double maxReverseSpeed = Double.parseDouble(value);
                                String unit = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();
                                boolean isKm = unit.equalsIgnoreCase("Km");
                                double maxReverseSpeedMinLimit = isKm ? AppUtility.mphTOkmph(MAX_REVERSE_SPEED_MIN_LIMIT) : MAX_REVERSE_SPEED_MIN_LIMIT;
                                double maxReverseSpeedMaxLimit = isKm ? AppUtility.mphTOkmph(MAX_REVERSE_SPEED_MAX_LIMIT) : MAX_REVERSE_SPEED_MAX_LIMIT;
                                // Both limits are rounded half-up to one decimal so they match
                                // values typed with one decimal; the range check is inclusive at
                                // both ends.
                                double minReverseSpeedLimitCon = new BigDecimal(maxReverseSpeedMinLimit).setScale(1, RoundingMode.HALF_UP).doubleValue();
                                double maxReverseSpeedLimitCon = new BigDecimal(maxReverseSpeedMaxLimit).setScale(1, RoundingMode.HALF_UP).doubleValue();

                                if(maxReverseSpeed > maxReverseSpeedLimitCon || maxReverseSpeed < minReverseSpeedLimitCon) {
                                    // The alert text is the minimum, a second string resource, the
                                    // maximum and a closing bracket.
                                    AppUtility.showToastAtCenter(R.string.maxReverseSpeedAlertMsg1, (minReverseSpeedLimitCon + CCDTDiagApp.getAppContext().getString(R.string.maxReverseSpeedAlertMsg2) + maxReverseSpeedLimitCon + " )"), Toast.LENGTH_SHORT, Gravity.CENTER);
                                    return;
                                } else if (!value.isEmpty()){
                                    if (!unit.isEmpty()) {
                                        if (unit.trim().equalsIgnoreCase("Km")){
                                            double mpheValToSend = AppUtility.kmphTOmph(maxReverseSpeed);
                                            String distance = "" + new DecimalFormat("##.#").format(mpheValToSend);
                                            if(distance.contains(",")){
                                                distance = distance.replaceAll(",", ".");
                                            }
                                            writeConfigParam.put("Maximum Reverse Speed", AppUtility.StingIntoMultipleFactorTen(distance));
                                        } else {
                                            writeConfigParam.put("Maximum Reverse Speed", AppUtility.StingIntoMultipleFactorTen(value));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                            }
                        }

                    } else if (title.equals("Low SOC Warning")){
                        if(!value.isEmpty()) {
                            if(!value.equals("NA")) {
                                try {
                                    // Must be a whole number: "20" is written as 20, while "20.5"
                                    // throws, is logged and is left out of the write.
                                    writeConfigParam.put("Low SOC Warning", Integer.parseInt(value));
                                } catch (Exception e) {
                                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                                }
                            }
                        }
                    }
                }
            }



            // Timer entries are the two off-peak times; other keys are ignored.
            if (WriteUtility.timerItems.size() > 0) {
                for (Map.Entry<String, String> timers : WriteUtility.timerItems.entrySet()) {
                    String key = timers.getKey();
                    String val = timers.getValue();
                    if (val.contains(",")){
                        val = val.replaceAll(",", ".");
                    }
                    if (key.equals("OffPeak Charging Start Time") || key.equals("OffPeak Charging End Time")){
                        if (!val.equals("NA")){
                            try {
                                if(!val.isEmpty()) {
                                    long timeInSec;
                                    // Text containing a colon is read as a time in the saved
                                    // "AppTimeZone" and converted to UTC before
                                    // TimeUtility.TimeToLong; any other text is parsed directly as
                                    // a number.
                                    if (val.contains(":")){
                                        String timeZoneID = PrefManager.getCarSpecificSharedPreManager()
                                                .getString("AppTimeZone", "UTC");
                                        String converToUTC = TimeUtility.SelectedZoneTimeToUTCTime(val, timeZoneID,"UTC");
                                        timeInSec = TimeUtility.TimeToLong(converToUTC);
                                    } else {
                                        timeInSec = Long.parseLong(val);
                                    }
                                    // The cast to int keeps only the low 32 bits, so a value
                                    // outside the int range would be written as a different
                                    // number.
                                    writeConfigParam.put(key, (int) timeInSec);
                                }
                             } catch (Exception e) {
                                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                            }
                        }
                    }
                }
            }

            if (WriteUtility.spinnerValues.size() > 0) {
                for (Map.Entry<String, Integer> spinnerValues : WriteUtility.spinnerValues.entrySet()) {
                    String key = spinnerValues.getKey();

                    // Display-only names are mapped back to the parameter name used in the write;
                    // the car time zone selection is never written from here.
                    if (key.equals("Dash Accent Lights") || key.equals("FT+ RFID Reader")) {
                        key = "Switched Acc Output";
                    }
                    int val = spinnerValues.getValue();
                    if (!key.equals("Car Time Zone")) {
                        writeConfigParam.put(key, val);
                    }
                }
            }
            // Everything is cleared only after a send, so tapping again cannot resend the same
            // values. When nothing was collected, a toast is shown and the pending maps are left
            // as they were.
            if(writeConfigParam.size() != 0){
                CCDTReqAndResUtilities.writeSelectedValues(writeConfigParam);
                writeConfigParam.clear();
                WriteUtility.spinnerItems.clear();
                WriteUtility.spinnerValues.clear();
                WriteUtility.editTextItems.clear();
                WriteUtility.timerItems.clear();
                isLoadBtnCLicked = false;
            }else {
                AppUtility.showToastAtCenter(R.string.no_parameters_to_write, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }

        } catch (Exception e) {
            // Reached when a speed entry fails to parse or a null value appears; nothing is sent
            // and the pending maps are kept.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - writeSelectedValues", CCDTDiagApp.getAppContext());
        }
    }

    //To save the current config data in SharedPreference
    public void saveAllConfigData() {

        try {
            isLoadBtnCLicked = false;
            // An empty list shows the failure toast; a null list throws and is only logged.
            if(writePageItems.size() > 0) {
                HashMap<String, String> selectedMap = new HashMap<>();
                for (int i = 0; i < writePageItems.size(); i++) {
                    // Rows are keyed by display title, so if two rows share a title, the later
                    // row's value is the one saved.
                    selectedMap.put(writePageItems.get(i).getTitle(), writePageItems.get(i).getGet_value());
                }
                SharedPreferences.Editor prefEditor = PrefManager.getCarSpecificSharedPreManager().edit();
                for (Map.Entry<String, String> entry : selectedMap.entrySet()) {
                    // Values go into the car-specific store that also holds CAR_MAX_SPEED,
                    // CAR_MIN_SPEED and AppTimeZone, with commas saved as dots.
                    prefEditor.putString(entry.getKey(), entry.getValue().toString().replaceAll(",", "."));
                    prefEditor.apply();
                }
                AppUtility.showToastAtCenter(R.string.car_config_saved_success, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            } else {
                AppUtility.showToastAtCenter(R.string.car_config_update_failure, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }catch (Exception e){
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - saveAllConfigData", CCDTDiagApp.getAppContext());
        }
    }

    //To load the saved config data from SharedPreference
    public void loadAllConfigData(Context context) {
        try {
            // Marks that the pending edit maps now hold values taken from preferences rather than
            // typed by the user.
            isLoadBtnCLicked = true;
            writeConfigParam.clear();
            SharedPreferences sharedPrefs = PrefManager.getCarSpecificSharedPreManager();
            if(WriteUtility.savedValMap.size() > 0){
                WriteUtility.savedValMap.clear();
            }
            // Replaces savedValMap with the map returned by getAll, so it reflects every key in
            // the car-specific store.
            WriteUtility.savedValMap = (HashMap) sharedPrefs.getAll();

             // More than two stored entries are needed, so the two speed limits saved by
             // updateWriteConfigData do not count as saved config on their own.
             if (WriteUtility.savedValMap.size() > 2) {
                for (int i = 0; i < writePageItems.size(); i++) {
                    if (writePageItems.get(i).getTitle().equals("OffPeak Charging Start Time")
                            || writePageItems.get(i).getTitle().equals("OffPeak Charging End Time")) {
                        // Off-peak times go to timerItems, where writeSelectedValues reads and
                        // converts them.
                        WriteUtility.timerItems.put(writePageItems.get(i).getTitle(), WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap, writePageItems.get(i).getTitle()));
                    }
                    else if(writePageItems.get(i).getTitle().equals("Maximum Forward Speed") || writePageItems.get(i).getTitle().equals("Maximum Reverse Speed")){
                        String title = writePageItems.get(i).getTitle();
                        String value = WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap, title);
                        if (!value.isEmpty()){
                            // Empty saved speeds are skipped; others pass through
                            // WriteUtility.applyUnitsOnLoadConfig before being queued like typed
                            // entries.
                            WriteUtility.editTextItems.put(title, WriteUtility.applyUnitsOnLoadConfig(value));
                        }
                    }
                    else {
                        // Every other row goes through WriteUtility.onItemSelectedFromSpinner with
                        // the spinnerValues map, its title and its current read value, which is
                        // where writeSelectedValues later reads spinner choices.
                        WriteUtility.onItemSelectedFromSpinner(null, 1, null, WriteUtility.spinnerValues, true, writePageItems.get(i).getTitle(), writePageItems.get(i).getGet_value());
                    }
                }
                // Rows are rebuilt from the last response when one exists. Otherwise the pass
                // without a response runs, which also resets the ID list.
                if (lastResponse != null && lastResponse.size() > 0) {
                    updateWriteConfigData(context, true, lastResponse);
                } else {
                    updateWriteConfigData(context, false, null);
                }
            } else {
                AppUtility.showToastAtCenter(R.string.car_config_load_failure, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - loadAllConfigData", CCDTDiagApp.getAppContext());
        }
    }

    //Listen the broadcasts.
    private final BroadcastReceiver mWriteConfigMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any incoming broadcast clears the load flag, whichever action it carries.
            isLoadBtnCLicked = false;
            switch (Objects.requireNonNull(action)) {
                case "WriteGeneralId":
                    // Overwrites the cached response even with null; a null list only re-enables
                    // left scrolling.
                    lastResponse = intent.getStringArrayListExtra("responseBytes");
                    if (lastResponse != null) {
                        updateWriteConfigData(context, true, lastResponse);
                    } else {
                        ((SubHome)activity).leftScrollEnable();
                    }
                    break;

                case "ConfigUpdatedResponse":
                    // A missing "updatedRes" extra counts as a failed update.
                    if (intent.getBooleanExtra("updatedRes", false)) {
                        AppUtility.showToastAtCenter(R.string.car_config_update_success, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    } else {
                        AppUtility.showToastAtCenter(R.string.car_config_update_failure, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                    break;

                case "ResponseFailure":
                    // Left scrolling is re-enabled on failure only when SubHome reports that its
                    // buttons are not clickable.
                    if(!((SubHome)activity).checkForClickableOfButtons()) ((SubHome)activity).leftScrollEnable();
                    break;
            }
        }
    };


}
