/*
 * Looks up time-zone records kept in the asset DSTtimezones.json. Its top-level "DST" object maps
 * each zone name to an object of fields such as "Zone ID", "IANA Zone" and "IsDST". The private
 * constructor, reached through getInstance, parses the file once into the static dstJson.
 * getAllZone starts that load itself, but every other lookup only reads dstJson and returns its
 * empty default ("", 0, false or an empty object) while dstJson is still null. Exceptions are
 * logged rather than thrown in every method except getZoneName.
 */
package com.cc.ccdtdiagapp.utilities.others;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class DST {
    /**
     * Lazily created single instance; its only job is to run the constructor that fills dstJson.
     */
    private static DST dstObject = null;
    /**
     * Parsed file shared by all the static lookups; it stays null until getInstance runs, and also
     * stays null if that load fails.
     */
    private static JSONObject dstJson;

    public static DST getInstance() {
        if (dstObject == null) {
            dstObject = new DST();
        }
        return dstObject;
    }

    private DST() {
        try {
            dstJson = AppUtility.ReadActiveJSONObject(CCDTDiagApp.getAppContext(), "DSTtimezones.json");
        } catch (Exception e) {
            // On failure the exception is only logged and dstJson stays null, so the lookups fall
            // back to their defaults.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - DST", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Returns a placeholder entry first, then every zone name in the order the JSON object's keys
     * iterate, for use as a dropdown list. If loading failed, the key lookup throws inside the try
     * and the list holds only the placeholder.
     */
    public static ArrayList<String> getAllZone() {
        ArrayList<String> arr = new ArrayList<>();
        arr.add("  --  ");
        // Load the time zone data on first use
        if (dstJson == null) {
            DST.getInstance();
        }
        try {
            Iterator<String> iterator = dstJson.getJSONObject("DST").keys();
            while (iterator.hasNext()) {
                String zoneName = iterator.next();
                arr.add(zoneName);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return arr;
    }

    /**
     * Returns the named field of one zone as text via toString, so numbers come back as digits. A
     * missing zone or field is logged and gives "".
     */
    public static String getZoneValue(String zoneName, String valueName) {
        try {
            if (DST.dstJson != null) {

                JSONObject innerJson = DST.dstJson.getJSONObject("DST").getJSONObject(zoneName);
                return innerJson.get(valueName).toString();
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return "";
    }

    public static int getZoneIntValue(String zoneName, String valueName) {
        try {
            if (DST.dstJson != null) {

                JSONObject innerJson = DST.dstJson.getJSONObject("DST").getJSONObject(zoneName);
                // The cast succeeds only when the parsed value is an Integer; any other type
                // throws, is logged, and gives 0.
                return (int) innerJson.get(valueName);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return 0;
    }

    /**
     * Scans zones in key order and returns the first whose "Zone ID" text equals value, or "" if
     * none match or the data is absent. Unlike the other lookups, a missing "DST" section throws
     * to the caller.
     */
    public static String getZoneName(String value) throws Exception {
        if (DST.dstJson != null) {
            Iterator<String> iterator = DST.dstJson.getJSONObject("DST").keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String iterValue = getZoneValue(key, "Zone ID");
                if (iterValue.equals(value)) {
                    return key;
                }
            }
        }
        return "";
    }

    public static String getIANAZoneName(String zoneId) {
        try {
            if (DST.dstJson != null) {
                Iterator<String> iterator = DST.dstJson.getJSONObject("DST").keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Matching on the key makes this a lookup of one zone's "IANA Zone" field; an
                    // unknown zoneId gives "".
                    if (key.equals(zoneId)) {
                        return getZoneValue(key, "IANA Zone");
                    }
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }

        return "";
    }

    /**
     * Reverse of getIANAZoneName: returns the first zone, in key order, whose "IANA Zone" equals
     * the argument, or "" if none does.
     */
    public static String getZoneNameByIANA(String IANAZone) {
        try {
            if (DST.dstJson != null) {
                Iterator<String> iterator = DST.dstJson.getJSONObject("DST").keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String iterValue = getZoneValue(key, "IANA Zone");
                    if (iterValue.equals(IANAZone)) {
                        return key;
                    }
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }

        return "";
    }

    /**
     * Returns the named zone's whole object. When the data is absent or the zone is missing, the
     * empty object created first is returned instead.
     */
    public static JSONObject ZoneDetails(String valueName) {
        JSONObject innerJson = new JSONObject();
        try {
            if (DST.dstJson != null) {
                innerJson = DST.dstJson.getJSONObject("DST").getJSONObject(valueName);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return innerJson;
    }

    public static boolean isDSTAvailable(String zoneName) {
        boolean isDST = false;
        try {
            if (DST.dstJson != null) {

                JSONObject innerJson = DST.dstJson.getJSONObject("DST").getJSONObject(zoneName);
                // Only an Integer 1 counts as DST. A 0, any other number, a missing field or a
                // non-Integer value all leave the result false.
                if ((int) innerJson.get("IsDST") == 1) {
                    isDST = true;
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return isDST;
    }
}
