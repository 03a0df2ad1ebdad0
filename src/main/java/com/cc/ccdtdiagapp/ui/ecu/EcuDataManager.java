/*
 * Turns an ECU JSON payload into an ordered list of title/value rows for display. extractEcuData
 * reads the "Parameters" object into an ordered map of Property entries and walks it once. Some
 * entries only fill local variables (part number pieces, serial pieces, day count) that later
 * entries combine, so the input order matters: "VCM Part Numer Middle" needs both VCM halves,
 * "MCU_Serial Number" needs both MCU halves, "Vehicle Time ms" needs the day count and "Vehicle
 * Type" needs the serial parts. A failing entry still yields a row with an empty value and is
 * logged. extractTimeAsPerTimeZone formats charging times in the zone stored in the car-specific
 * preferences.
 */
package com.cc.ccdtdiagapp.ui.ecu;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.CCDTDiagAppException;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.DST;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.TimeUtility;
import com.cc.ccdtdiagapp.utilities.others.Version;
import com.cc.ccdtdiagapp.utilities.others.WriteUtility;
import com.cc.ccdtdiagapp.utilities.parser.Property;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class EcuDataManager {

    /**
     * Returns an empty list when the JSON is null. Otherwise each parameter is renamed,
     * reformatted, folded into a later row or kept as it is, and rows follow the parameter order.
     */
    public static ArrayList<EcuDataModel> extractEcuData(String ecuTitle, String ecuJson) {
        ArrayList<EcuDataModel> ecuDataModels = new ArrayList<>();
        JsonElement mainJsonElement = new Gson().fromJson(ecuJson, JsonElement.class);
        if (mainJsonElement == null || mainJsonElement.isJsonNull())
            return ecuDataModels;
        JsonObject jObject = mainJsonElement.getAsJsonObject();

        if (jObject == null || jObject.isJsonNull())
            return ecuDataModels;

        String parametersJson = jObject.get("Parameters").toString();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        Type type = new TypeToken<Map<String, Property>>() {
        }.getType();
        Map<String, Property> parameters = gson.fromJson(parametersJson, type);
        // The copy is iterated in the same entry order as the parsed map, and the combining cases
        // below depend on that order.
        parameters = new LinkedHashMap<>(parameters);
        // These locals carry values from one entry to a later one. Each stays "" until its source
        // entry is seen, so a dependent entry that arrives first combines with empty text.
        String revno = "";
        String vcmPartNoHigh = "";
        String vcmPartNoLow = "";
        String serialNoDateCode = "";
        String serialNo = "";
        String deviceName = "";
        String vehicleTimeDays = "";

        Iterator<Map.Entry<String, Property>> iter = parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Property> entry = iter.next();
            EcuDataModel ecuDataModel = new EcuDataModel();
            // Declared outside the try so the catch block can report the title. By then the title
            // may already have been reset to "".
            String title = "";
            try {
                String value = entry.getValue().Display;
                title = entry.getKey();
                // An empty title keeps the entry out of the list; entries that only feed
                // other values are cleared, and conversion failures are then reported untitled.
                switch (title) {
                    case "Vehicle Serial Number DateCode":
                        serialNoDateCode = value;
                        title = "";
                        break;
                    case "Vehicle Serial Number Serialized":
                        serialNo = value;
                        title = "";
                        break;
                    case "VCM PN High":
                        title = "";
                        vcmPartNoHigh = Version.VcmPartNo(value, false);
                        break;
                    case "VCM PN Low":
                        title = "";
                        vcmPartNoLow = Version.VcmPartNo(value, true);
                        break;
                    case "Vehicle Version Software":
                        title = "";
                        value = Version.extractVcmVersion(value);
                        title = "Vehicle Software Version";
                        break;
                    case "MCU_Serial Number":
                        title = "MCU Serial Number";
                        // Short serials are zero-padded to six digits, for example "123" becomes
                        // "000123". A non-numeric value throws and ends up in the catch.
                        if (value.length() < 6)
                            value = String.format("%06d", Integer.parseInt(value));
                        // Uses revno and deviceName left by the "MCU PN Low" and "MCU PN High"
                        // entries.
                        value = Version.McuSerial(revno, deviceName, value);
                        break;
                    case "MCU Device Name":
                        title = "";
                        value = Version.McuDeviceName(value);
                        title = "MCU Device Name";
                        break;
                    case "MCU SW OS":
                        value = Version.McuVersionOs(value);
                        break;
                    case "MCU SW APP":
                        value = Version.extractMcuVersion(value);
                        break;
                    case "BMS Software Version":
                        // For the two Lion golf car types the raw value is shown unchanged.
                        if (AppConstant.CARTYPE.equals(AppConstant.LionGolf) || AppConstant.CARTYPE.equals(AppConstant.LionGolfN2))
                            break;
                        value = Version.extractBmsVersion(value);
                        break;
                    case "Vehicle Time Days":
                        title = "";
                        if (value.contains(",")) {
                            // Normalises a comma decimal separator, for example "12345,0" becomes
                            // "12345.0", so the integer part can be cut at the dot. A value with
                            // no dot throws.
                            value = value.replaceAll(",", ".");
                        }
                        vehicleTimeDays = value.substring(0, value.indexOf("."));
                        // Day count is relative to 1984:01:01
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd");
                        Date date = formatter.parse("1984:01:01");
                        Calendar c = Calendar.getInstance();
                        c.setTime(Objects.requireNonNull(date));
                        // The whole-day count is added to the base date. For example, 31 days
                        // gives "1984:02:01".
                        c.add(Calendar.DATE, Integer.valueOf(vehicleTimeDays));
                        vehicleTimeDays = formatter.format(c.getTime());
                        break;
                    case "Vehicle Time ms":
                        title = "Vehicle Time";
                        if (value.contains(",")) {
                            value = value.replaceAll(",", ".");
                        }
                        // Splits the integer milliseconds into hours, minutes and seconds. For
                        // example, 3723000 ms gives 1 h, 2 min, 3 s, so "01:02:03". The hours are
                        // not wrapped at 24.
                        long milliSec = Long.parseLong(value.substring(0, value.indexOf(".")));
                        long hours = TimeUnit.MILLISECONDS.toHours(milliSec);
                        milliSec -= TimeUnit.HOURS.toMillis(hours);
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliSec);
                        milliSec -= TimeUnit.MINUTES.toMillis(minutes);
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliSec);
                        value = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        // Prefixes the date built from "Vehicle Time Days", for example
                        // "1984:02:01:01:02:03 UTC". It is "" if that entry has not come yet.
                        value = vehicleTimeDays + ":" + value + " UTC";
                        break;
                    case "OffPeak Charging Start Time":
                    case "OffPeak Charging End Time":
                    case "Factory Charging Start Time":
                    case "Factory OffPeak Charging End Time":
                        // Only the leading number before the first space is converted.
                        value = extractTimeAsPerTimeZone(value);
                        break;
                    case "VCM Part Numer Middle":
                        title = "";
                        value = Version.VcmPartNo(value, true);
                        title = "VCM Part Number";
                        // The full part number is the concatenation High + Middle + Low.
                        value = vcmPartNoHigh + value + vcmPartNoLow;
                        break;
                    case "Performance Profile":
                    case "Factory Performance Profile":
                        value = WriteUtility.getPPFValue(value);
                        break;
                    case "Timeout: Key In Run":
                    case "Timeout: Key in Accessory":
                    case "Timeout: Key off lighting":
                        // Converts a millisecond count to seconds, for example "5000" becomes "5.0
                        // Sec". The formatting is plain double-to-string, so other inputs may show
                        // floating-point digits.
                        value = Integer.parseInt(TimeUtility.removeSecUnit(value)) * 0.001 + " Sec";
                        break;
                    case "Application Type":
                        break;
                    case "VehicleConfig_Active_HighSpeedCodeAttemptsRemaining":
                        title = "High Speed Enable Retry Count";
                        break;
                    case "Vehicle Type":
                        title = "Vehicle Serial Number";
                        // Combines as type, space, date code, dash and serial, using the values
                        // stored by the two serial entries.
                        value = value + " " + serialNoDateCode + "-" + serialNo;
                        break;
                    case "MCU Throttle":
                        break;
                    case "MCU PN High":
                        title = "";
                        // The numeric value is treated as a character code, for example "65"
                        // becomes "A", and is kept for McuSerial.
                        deviceName = "" + (char) (Integer.parseInt(value));
                        break;
                    case "MCU PN Low":
                        title = "";
                        if (value.length() < 6)
                            value = String.format("%06d", Integer.parseInt(value));
                        revno = value;
                        break;
                    case "Max User SOC":
                        title = "SOC charge Limit";
                        break;
                    case "Car Time Zone":
                        String zoneName = DST.getZoneName(value);
                        // An unknown zone falls back to the UTC label.
                        if (zoneName.isEmpty())
                            value = "(UTC) Coordinated Universal Time";
                        else value = zoneName;
                        break;
                    case "DRL":
                        if (value.equals("NA"))
                            value = "Enable";
                        break;
                    case "Factory Switched Acc Output":
                        title = "";
                        // The displayed name depends on the global car type. Types not listed keep
                        // the generic name.
                        if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs) || AppConstant.CARTYPE.equals(AppConstant.FLAGolf))
                            title = "Factory Dash Accent Lights";
                        else if (AppConstant.CARTYPE.equals(AppConstant.BAS_GL))
                            title = "Factory FT+ RFID Reader";
                        else title = "Factory Switched Acc Output";
                        break;
                    case "Switched Acc Output":
                        title = "";
                        if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs) || AppConstant.CARTYPE.equals(AppConstant.FLAGolf))
                            title = "Dash Accent Lights";
                        else if (AppConstant.CARTYPE.equals(AppConstant.BAS_GL))
                            title = "FT+ RFID Reader";
                        else title = "Switched Acc Output";
                        break;
                    default:
                        break;
                }
                // Rows are added only for non-empty titles, which is how the helper-only entries
                // stay hidden.
                if (!title.isEmpty()) {
                    ecuDataModel.setTitle(title);
                    ecuDataModel.setValue(value);
                    ecuDataModels.add(ecuDataModel);
                }

            } catch (Exception e) {
                ecuDataModel.setTitle(title);
                ecuDataModel.setValue("");
                ecuDataModels.add(ecuDataModel);
                CCDTDiagAppException.getCCDTDiagAppExceptionManager("EcuData : " + title, e).appendLog();
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - extractEcuData", CCDTDiagApp.getAppContext());
            }
        }
        return ecuDataModels;
    }

    /**
     * Parses the epoch-style number before the first space. A value without a space throws, and
     * the exception reaches the caller's catch. The zone defaults to "UTC" when no preference is
     * stored.
     */
    private static String extractTimeAsPerTimeZone(String value) {
        long time = Long.parseLong(value.substring(0, value.indexOf(" ")));
        String zoneId = PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC");
        return TimeUtility.timeFromZone(time, zoneId);
    }

}
