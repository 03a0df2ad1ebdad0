/*
 * Builds the list of subscribe parameter names offered for custom configuration, read from the
 * bundled CCDT_SubscribeData.json asset. One shared instance is created by the first call to
 * getCustomConfigManager. getSubscribeParams walks the CCDT → DataID → subscribedata object and
 * keeps one key per distinct Register value. Which entries qualify depends on AppConstant.CARTYPE.
 * Exceptions are logged to the app's log file instead of thrown, so callers get an array back
 * rather than an exception.
 */
package com.cc.ccdtdiagapp.ui.customconfig;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class CustomConfigManager {
    private static CustomConfigManager instance = null;
    private Context context;
    private ArrayList<String> groups = new ArrayList<>();
    private ArrayList<String> child = new ArrayList<>();
    private Map<String, ArrayList<String>> children;
    public static ArrayAdapter<String> droppedAdapter;

    private CustomConfigManager(Context context) {
        this.context = context;
    }

    /**
     * The context passed on the first call is the one kept; contexts passed on later calls are
     * ignored because the existing instance is returned.
     */
    public static CustomConfigManager getCustomConfigManager(Context context) {
        if (instance == null) {
            instance = new CustomConfigManager(context);
        }
        return instance;
    }

    public String[] getSubscribeParams() {
        Vector<String> usercustomregister = new Vector<>();
        // Starts as an empty array, so a failure before the JSON is parsed returns zero names
        // rather than null.
        String[] customconfig = new String[0];
        try {

            JSONObject jsonObj = new JSONObject(FileWrite.loadJSONFromAssetCommon("CCDT_SubscribeData.json"));
            JSONObject dataparamlist = jsonObj.getJSONObject("CCDT")
                    .getJSONObject("DataID")
                    .getJSONObject("subscribedata");
            // The array is sized from this count before the loop. Slots the loop doesn't fill stay
            // null. A qualifying key beyond the count throws inside the try and is caught below,
            // which returns the names stored so far.
            int Subparamcount = AppUtility.SubscribeParameters(dataparamlist);

            // Keys come in the JSONObject's iteration order, and that order decides which key wins
            // when several share a Register.
            Iterator<String> iter = dataparamlist.keys();
            int i = 0;
            customconfig = new String[Subparamcount];
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject json_InnerObject = dataparamlist.getJSONObject(key);

                // Only one entry per register is listed
                if (AppConstant.CARTYPE.equals("FLA")) {
                    // For FLA cars an entry qualifies only if it has a Usercustom field whose
                    // value is not "yeslig"; for example, Usercustom "yes" passes and "yeslig" is
                    // skipped.
                    if (json_InnerObject.has("Usercustom")) {
                        if (!(json_InnerObject.getString("Usercustom").equals("yeslig"))) {
                            String register = json_InnerObject.getString("Register");
                            // Deduplicates by Register: a later key with an already seen register
                            // is skipped. Because i advances only when a name is stored, names
                            // stay packed at the front of the array.
                            if (!(usercustomregister.contains(register))) {
                                usercustomregister.add(register);
                                customconfig[i++] = key;
                            }
                        }
                    }
                } else {
                    // For any other car type, every entry with a Usercustom field qualifies,
                    // whatever its value.
                    if (json_InnerObject.has("Usercustom")) {
                        String register = json_InnerObject.getString("Register");
                        if (!(usercustomregister.contains(register))) {
                            usercustomregister.add(register);
                            // "Vehicle Time Days" is listed under the shorter name "Vehicle Time".
                            if (key.equals("Vehicle Time Days")) {
                                customconfig[i++] = "Vehicle Time";
                            } else {
                                customconfig[i++] = key;
                            }
                        }
                    }
                }
            }

            for (String groupName : groups) {
                for (int j = 0; j < Subparamcount; j++) {
                    child.add(customconfig[j]);
                }

                children.put(groupName, child);
            }
        }  catch (NullPointerException e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }catch (Exception e) {
            Log.e("CCDT", "Exception -->" + e);
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - getsubscribeparam - CustomConfigmanager", CCDTDiagApp.getAppContext());
        }
        return customconfig;
    }
}
