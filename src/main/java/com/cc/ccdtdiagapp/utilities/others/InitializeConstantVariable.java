/*
 * Fills the shared AppConstant.hmParameterID map with the list of allowed values for each
 * parameter, and separately builds a map of per-software-version lists. CarDetails first loads a
 * defaults file through applyToHashMap. It then reads WriteConfig.json with Gson, and for each
 * "dropdown" item replaces that parameter's list with one built from the vehicle type, the DST
 * zone names, the display values or the item's own values, also saving it through AppUtility.
 * Because both steps write the same map, a config entry overrides a default with the same key.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.content.Context;
import android.util.Log;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.model.WriteJsonItem;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitializeConstantVariable {

    public static void CarDetails(String fileName) {
        try {
            JSONObject deafaultsJONSObject = WriteUtility.ReadJSONObject(fileName);
            applyToHashMap(deafaultsJONSObject, false);

            String jsonValue = WriteUtility.getJsonFromAssets(CCDTDiagApp.getAppContext(), "WriteConfig.json");
            Gson gson = new Gson();
            Type listWriteJsonItem = new TypeToken<List<WriteJsonItem>>() {
            }.getType();
            List<WriteJsonItem> items = gson.fromJson(jsonValue, listWriteJsonItem);
            // Any exception, including a null item list, ends the loop, so items after a failing
            // one are not processed; the failure is only logged.
            for (int i = 0; i < Objects.requireNonNull(items).size(); i++) {
                if (items.get(i).getUpdateField() != null && items.get(i).getUpdateField().equals("dropdown")) {
                    String key = items.get(i).getParamName();
                    JsonArray arr = items.get(i).getUpdateValues();
                    ArrayList<Object> tmpArr = new ArrayList<>();
                    // Only objects whose "VehicleType" matches AppConstant.CARTYPE contribute, and
                    // from them only the "NonLifted" array. If none match, the list stays empty.
                    if (items.get(i).getParamName().equals("Wheel RPM to MPH")) {
                        for (int j = 0; j < arr.size(); j++) {
                            JsonObject obj = arr.get(j).getAsJsonObject();
                            if (obj.get("VehicleType").getAsString().equals(AppConstant.CARTYPE)) {
                                JsonArray rpmArr = obj.getAsJsonArray("NonLifted");
                                for (int k = 0; k < rpmArr.size(); k++) {
                                    tmpArr.add(rpmArr.get(k));
                                }
                            }
                        }
                    } else if (items.get(i).getParamName().equals("Car Time Zone")) {
                        // The time-zone list begins with DST's placeholder entry, which therefore
                        // becomes the first dropdown choice.
                        ArrayList<String> timeZone = DST.getAllZone();
                        tmpArr.addAll(timeZone);
                    } else if (items.get(i).getParamName().equals("Display")) {
                        tmpArr.addAll(WriteUtility.assignDisplayValue());
                    } else {
                        for (int j = 0; j < arr.size(); j++) {
                            // Elements are added as Gson JsonElement objects, whereas
                            // applyToHashMap stores plain strings.
                            tmpArr.add(arr.get(j));
                        }
                    }
                    AppConstant.hmParameterID.put(key, tmpArr);
                    Log.i("hmParameterID", key + tmpArr.size());
                    AppUtility.setDefaultsArrList(key, tmpArr, CCDTDiagApp.getAppContext());
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - CarDetails", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * With isAge false, each top-level value must itself be an object of arrays; with isAge true,
     * jsonObject is that object of arrays and is handled in one pass. Every array becomes a list
     * of strings under its own key, so equal keys under different parents keep only the last. A
     * non-array value throws JSONException to the caller.
     */
    public static void applyToHashMap(JSONObject jsonObject, boolean isAge) throws JSONException {
        JSONObject obj;
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            if (isAge) {
                obj = jsonObject;
            } else {
                String key = iterator.next();
                obj = jsonObject.getJSONObject(key);
            }
            Iterator<String> subIterator = obj.keys();
            while (subIterator.hasNext()) {
                String subKey = subIterator.next();
                JSONArray subArray = obj.getJSONArray(subKey);
                ArrayList<Object> list = new ArrayList<>();
                if (subArray != null) {
                    for (int i = 0; i < subArray.length(); i++) {
                        list.add(subArray.get(i).toString());
                    }
                }
                AppConstant.hmParameterID.put(subKey, list);
                Log.i("hmParameterID", subKey + list.size());
            }

            if (isAge) {
                // In the isAge case the outer iterator is never advanced, so this break is what
                // stops an endless loop; an empty object skips the loop entirely.
                break;
            }
        }
    }

    public static HashMap<String, Vector> CarTypeSwImages(Context cont, String SwVersion) {
        HashMap<String, Vector> AlertMessageMap = new HashMap<>();
        JSONObject obj = WriteUtility.ReadJSONcarSWObject(cont, SwVersion);
        try {
            // A null or unreadable object fails inside the try and yields the empty map. Values
            // keep their parsed JSON types rather than being turned into strings.
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject subObj = obj.getJSONObject(key);
                Iterator<String> subIterator = subObj.keys();
                while (subIterator.hasNext()) {
                    String subKey = subIterator.next();
                    JSONArray subArray = subObj.getJSONArray(subKey);
                    Vector<Object> list = new Vector<>();
                    if (subArray != null) {
                        for (int i = 0; i < subArray.length(); i++) {
                            list.add(subArray.get(i));
                        }
                    }
                    AlertMessageMap.put(subKey, list);
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return AlertMessageMap;
    }
}
