/*
 * Static helpers for a diagnostics app that talks to a vehicle service in little-endian byte
 * messages. They convert numbers to and from byte arrays, read subscribe and settings data from
 * bundled JSON assets, and turn the values held in RequestParams into calls to
 * CCDTDiagApp.startIntentServiceWithGivenExtras. They also split upgrade images into blocks, read
 * versions from upgrade file names, and format times and units for display. Callers must set
 * RequestParams before sendRequestToService runs. Several methods write shared state:
 * AppConstant.imagesize, CCDTReqAndRespManager.currentReqParams, session flags and default shared
 * preferences.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.parser.Property;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no instance state; the only state it touches lives in
 * AppConstant, CCDTReqAndRespManager and the shared preferences.
 */
public class AppUtility {

    /**
     * SeedKeyGen packs these byte-sized words, in a fixed mixed order, into its two 32-bit round
     * constants, so changing any of them changes every generated key.
     */
    static long seedKeyWord0 = 0x33l, seedKeyWord1 = 0x34l, seedKeyWord2 = 0x56l;
    static long seedKeyWord3 = 0x78l, seedKeyWord4 = 0x9Al, seedKeyWord5 = 0xBCl;
    /**
     * Path parts for SettingsKeyValue: it reads finename, then goes into Appname and then
     * littleIndian before it reaches the caller's section and key.
     */
    static String Appname = "CCDT";
    static String finename = "Settings.json";
    static String littleIndian = "LI";
    static String ActiveFaultfinename = "ActiveFault.json";
    static String ActiveFaultAppname = "CCDT";

    //byte array to hex string
    public static String ByteArraytoHexString(byte[] bytes){
        // Writes each byte as two upper-case hex digits followed by a space, so {0x0A, (byte)0xFF}
        // gives "0A FF " with a trailing space; a null array is logged and gives null.
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // %02X formats the sign-extended byte as an unsigned value, so a negative byte
                // such as -1 still prints as "FF" rather than "FFFFFFFF".
                sb.append(String.format("%02X ", b));
            }
            return sb.toString();
        }catch (Exception e){
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return null;
    }

    /**
     * Reads an unsigned little-endian 16-bit value from the first two bytes: {0x34, 0x12} gives
     * 0x1234, which is 4660. The array must hold at least two bytes, and any bytes after index 1
     * are ignored.
     */
    public static int twoBytesToInt(byte[] b) {
        return ((b[1] & 0xff) << 8) | (b[0] & 0xff);
    }

    /**
     * Builds the low byte first and then the high byte, so 4660 becomes 0x34, 0x12; for values
     * above 65535 the byte cast keeps only the low 8 bits of the quotient.
     */
    public static ByteBuffer IntegerToTwobyteArray(int num) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) (num % 256));
        buffer.put((byte) (num / 256));
        // Both puts advance the buffer position to its limit, so callers must read the bytes
        // through array(), or flip or rewind the buffer before calling get.
        return buffer;


    }

    //integer to 4byte array
    public static ByteBuffer IntegerToFourbyteArray(int num) {
        // Stores the low 32 bits little-endian, so 0x12345678 becomes 78 56 34 12; as in the
        // two-byte version, the buffer position is left at 4.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        byte[] bytes = new byte[4];
        try {
            bytes[0] = (byte) (num);
            bytes[1] = (byte) (num >>> 8);
            bytes[2] = (byte) (num >>> 16);
            bytes[3] = (byte) (num >>> 24);
            buffer.put(bytes[0]);
            buffer.put(bytes[1]);
            buffer.put(bytes[2]);
            buffer.put(bytes[3]);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return buffer;
    }

    /**
     * Same layout as IntegerToTwobyteArray but for a long: low byte first, then num / 256 cut to
     * one byte.
     */
    public static ByteBuffer LongToTwobyteArray(long num) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        try {
            buffer.put((byte) (num % 256));
            buffer.put((byte) (num / 256));
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return buffer;
    }

    public static ByteBuffer long2bytearray(long l) {
        byte[] bytearray = new byte[2];
        ByteBuffer buffer = ByteBuffer.allocate(2);
        try {
            // Going through a string and Integer.parseInt makes any value outside the int range
            // throw; the exception is logged and the buffer comes back still holding zeros.
            l = Integer.parseInt(l + "");
            // Masking with 0xff and shifting by 8 gives low byte then high byte, so 258 becomes
            // 0x02, 0x01.
            bytearray[0] = (byte) (l & 0xff);
            bytearray[1] = (byte) ((l >> 8) & 0xff);
            buffer.put(bytearray[0]);
            buffer.put(bytearray[1]);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return buffer;

    }

    //4 byte array to integer
    public static int FourbyteArraytoInt(byte b[]) {
        // Reverses IntegerToFourbyteArray: {0x78, 0x56, 0x34, 0x12} gives 0x12345678. b[3] is left
        // unmasked because its sign bits end up above bit 31 anyway, so the result is a signed
        // int.
        return (b[3] << 24)
                | ((b[2] & 0xff) << 16)
                | ((b[1] & 0xff) << 8)
                | (b[0] & 0xff);

    }

    //convert to 4byte array
    public static byte[] bigIntToByteArray(final int i) {
        // Same little-endian four-byte layout as IntegerToFourbyteArray, returned as a plain array
        // rather than a ByteBuffer.
        final byte[] result = new byte[4];
        result[0] = (byte) (i);
        result[1] = (byte) (i >> 8);
        result[2] = (byte) (i >> 16);
        result[3] = (byte) (i >> 24);
        return result;
    }

    /**
     * Only the low 32 bits of the long are kept; the higher bits are dropped by the shifts and
     * byte casts.
     */
    public static byte[] LongToFourByteArray(final long i) {
        final byte[] result = new byte[4];
        result[0] = (byte) (i);
        result[1] = (byte) (i >> 8);
        result[2] = (byte) (i >> 16);
        result[3] = (byte) (i >> 24);
        return result;
    }

    //subscribe parameter
    public static int SubscribeParameters(JSONObject Json) {
        // Counts the parameter keys that would each need a distinct register. The register vector
        // remembers which Register values are already taken, so when two keys share a register
        // only the first one in iteration order is counted.
        Vector<String> register = new Vector<String>();
        Vector<String> subscribeparameters = new Vector<String>();
        // A null object gives 0. If an entry has Usercustom but no Register, getString throws and
        // the loop stops, so the count covers only the keys read before that entry.
        if (Json != null) {
            try {
                String key = "";
                Iterator iteratier = Json.keys();
                while (iteratier.hasNext()) {
                    key = (String) iteratier.next();
                    JSONObject paramJson = Json.getJSONObject(key);
                    // For car type FLA, entries whose Usercustom is "yeslig" are skipped; for
                    // other car types, any entry that has a Usercustom field qualifies.
                    if (AppConstant.CARTYPE.equals("FLA")) {
                        if (paramJson.has("Usercustom") && !paramJson.getString("Usercustom").equals("yeslig")) {
                            String regstatus = paramJson.getString("Register");
                            if (!(register.contains(regstatus))) {
                                register.add(regstatus);
                                subscribeparameters.add(key);
                            }
                        }
                    } else {
                        if (paramJson.has("Usercustom")) {
                            String regstatus = paramJson.getString("Register");
                            if (!(register.contains(regstatus))) {
                                register.add(regstatus);
                                subscribeparameters.add(key);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            }
        }
        return subscribeparameters.size();

    }


    //check register length
    public static int RegisterTotalLength(String finename, Context context, Vector selectible_subscribe_register) {
        // Sums the Length of every subscribedata entry whose Register is in the given vector. The
        // asset path is CCDT, then DataID, then subscribedata.
        int totallength = 0;
        try {
            String jsonstring = FileWrite.loadJSONFromAssetCommon(finename);
            JSONObject jsonObject = new JSONObject(jsonstring);
            JSONObject Subscribejson = jsonObject.getJSONObject("CCDT");
            JSONObject paramJson = Subscribejson.getJSONObject("DataID");
            Subscribejson = paramJson.getJSONObject("subscribedata");
            Iterator iteratier = Subscribejson.keys();
            String key = "";
            while (iteratier.hasNext()) {
                key = (String) iteratier.next();
                paramJson = Subscribejson.getJSONObject(key);
                // getInt throws when a Register value is not numeric, which ends the whole loop
                // and returns the length summed so far.
                int register = paramJson.getInt("Register");
                String regstatus = paramJson.getString("Register");
                // The vector may hold registers as Integer or as String, so both forms are
                // checked; the else-if keeps an entry from being counted twice when both forms are
                // present.
                if (selectible_subscribe_register.contains(register)) {
                    totallength += paramJson.getInt("Length");
                } else if (selectible_subscribe_register.contains(regstatus)) {
                    totallength += paramJson.getInt("Length");

                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return totallength;
    }


    public static JSONObject ReadActiveJSONObject(Context context, String FILENAME) {
        // On any load or parse failure this empty object is returned, so callers never get null
        // and see a missing file as having no keys.
        JSONObject commonjson = new JSONObject();
        try {
            String jsonstring = FileWrite.loadJSONFromAssetCommon(FILENAME);
            return new JSONObject(jsonstring);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - ReadActiveJSONObject", CCDTDiagApp.getAppContext());
        }
        return commonjson;
    }

    /**
     * Goes into APPNAME, then LITTLEINDIAN, then ACTIVECONFIGURL and returns the string value of
     * KEYNAME. The result is null when the key is absent or when any level, the file or the parse
     * fails.
     */
    public static String ReadJsonFileAndReturnJSONObject(String FINENAME, String APPNAME, String LITTLEINDIAN, String ACTIVECONFIGURL, String KEYNAME) {

        try {
            String jsonstring = FileWrite.loadJSONFromAssetCommon(FINENAME);
            JSONObject jso = new JSONObject(jsonstring);
            JSONObject ActiveFault = jso.getJSONObject(APPNAME);
            JSONObject SubJson = ActiveFault.getJSONObject(LITTLEINDIAN);
            JSONObject strjson = SubJson.getJSONObject(ACTIVECONFIGURL);
            if (strjson.has(KEYNAME)) {
                return strjson.getString(KEYNAME);
            } else {
                return null;
            }

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - ReadJsonFileAndReturnJSONObject", CCDTDiagApp.getAppContext());
        }
        return null;
    }


    public static String SettingsKeyValue(String ACTIVECONFIGURL, String SPECIALKEY) {
        try {

            // Settings lookups always use Settings.json with the fixed Appname and littleIndian
            // path, so callers choose only the section and the key.
            return ReadJsonFileAndReturnJSONObject(finename, Appname, littleIndian, ACTIVECONFIGURL, SPECIALKEY);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - SettingsKeyValue", CCDTDiagApp.getAppContext());
        }
        return null;
    }

    //for subscribe, unsubscribe and the other requests sent to the service
    public static void sendRequestToService(Context context) {
        // Request name, periodicity and command ID all come from the RequestParams singleton, so
        // callers must set it before this call; sendUnsubscribeRequest follows that order.
        String ResponseFor = RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).getRequestParam();
        int Periodicity = RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).getPeriodicity();
        int messageID = RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).getCommandId();
        ArrayList<Object> parameterIds = null;
        // A command ID with no case here falls to default and sends nothing.
        switch (messageID) {
            //subscribe
            case AppConstant.SUBSCRIBE_COMMAND_ID:
                // The list starts empty, so a request name that matches no branch below still
                // sends a subscribe request, with a parameter count of 0.
                parameterIds = new ArrayList<>();
                PrefManager.setStringDefaults("ResponseFor", ResponseFor, CCDTDiagApp.getAppContext());
                if (ResponseFor.equals("ActiveFault")) {
                    // ActiveFault subscribes 0x112 followed by 0x115 through 0x124 (0x114 plus 1
                    // up to 0x114 plus 16), which makes 17 parameter IDs.
                    parameterIds.add(0x112);
                    for (int iteration = 1; iteration <= 16; iteration++)
                        parameterIds.add(0x114 + iteration);
                } else if (ResponseFor.equals("CustomConfigId")) {
                    String CustomConfigIdvalue = PrefManager.getConfigParams("CustomConfigId", CCDTDiagApp.getAppContext());
                    // The stored preference holds a JSON array of strings; if nothing is stored,
                    // Gson returns null, and the subscribe request then carries a count of 0.
                    parameterIds = new Gson().fromJson(CustomConfigIdvalue, new TypeToken<List<String>>() {
                    }.getType());
                } else if (ResponseFor.equals("GraphID")) {
                    String CustomConfigIdvalue = PrefManager.getConfigParams("GraphID", CCDTDiagApp.getAppContext());
                    parameterIds = new Gson().fromJson(CustomConfigIdvalue, new TypeToken<List<String>>() {
                    }.getType());
                    // Unlike CustomConfigId, a missing GraphID list stops the request completely,
                    // so no subscribe is sent.
                    if(parameterIds == null){
                        return;
                    }
                } else if(AppConstant.hmParameterID.containsKey(ResponseFor)){
                    parameterIds = AppConstant.hmParameterID.get(ResponseFor);
                }
                // The chosen list is published to CCDTReqAndRespManager before the service is
                // started, so other code reading currentReqParams sees the IDs of the request in
                // flight.
                CCDTReqAndRespManager.currentReqParams = parameterIds;

                // The session ID comes from the "SessionID" preference, and a null list is sent
                // with a count of 0.
                CCDTDiagApp.startIntentServiceWithGivenExtras(messageID, 0, PrefManager.getIntDefault("SessionID", context), Periodicity, 0, parameterIds == null?0:parameterIds.size(), parameterIds, new ArrayList<Object>(), new byte[0], "Subscribe", "Subscribe Request");
                break;

            //unsubscribe
            case AppConstant.UNSUBSCRIBE_COMMAND_ID:
                Log.i("unsubscribe", "SessionID req");
                // Unsubscribe sends the stored periodicity with empty parameter lists and a count
                // of 0.
                CCDTDiagApp.startIntentServiceWithGivenExtras(messageID, 0, PrefManager.getIntDefault("SessionID", context), Periodicity, 0, 0, new ArrayList<Object>(), new ArrayList<Object>(), new byte[0], "Subscribe", "UnSubscribe Request");
                break;

            case AppConstant.UPGRADE_START_COMMAND_ID:
            case AppConstant.UPGRADE_HEADER_COMMAND_ID:
            case AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID:
            case AppConstant.UPGRADE_COMPLETE_COMMAND_ID:
            case AppConstant.UPGRADE_CANCEL_COMMAND_ID:
                parameterIds = new ArrayList<>();
                // All five upgrade commands share this call: the current
                // AppConstant.Response_Minor_Seq is passed where other commands pass 0 or 1, and
                // periodicity is 0.
                CCDTDiagApp.startIntentServiceWithGivenExtras(messageID, AppConstant.Response_Minor_Seq, PrefManager.getIntDefault("SessionID", context), 0, 0, parameterIds.size(), parameterIds, new ArrayList<Object>(), new byte[0], "", "");
                break;

            case AppConstant.FAULTLIST_ALL_COMMAND_ID:
                // The three fault-list requests pass 1 both in the second position and as the
                // count, while their lists stay empty; the snapshot request below passes a count
                // of 0 instead.
                CCDTDiagApp.startIntentServiceWithGivenExtras(messageID, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, 1, new ArrayList<>(), new ArrayList<>(), new byte[0], "Subscribe", "Fault List Request");
                break;
            case AppConstant.FAULTLIST_SINCE_RESET_COMMAND_ID:
                CCDTDiagApp.startIntentServiceWithGivenExtras(messageID, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, 1, new ArrayList<>(), new ArrayList<>(), new byte[0], "Subscribe", "Fault Since Reset Request");

                break;
            case AppConstant.FAULT_ATTRIBUTE_COMMAND_ID:
                CCDTDiagApp.startIntentServiceWithGivenExtras(messageID, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, 1, new ArrayList<>(), new ArrayList<>(), new byte[0], "Subscribe", "Fault List Attribute Request");
                break;
            case AppConstant.FAULT_SNAPSHOT_LIST_COMMAND_ID:
                CCDTDiagApp.startIntentServiceWithGivenExtras(messageID, 1, PrefManager.getIntDefault("SessionID", context), 0, 0, new ArrayList<>().size(), new ArrayList<>(), new ArrayList<>(), new byte[0], "Subscribe", "Fault Snapshot List  Request");
                break;
            default:
                break;
        }
    }

    public static void sendUnsubscribeRequest() {
        Log.i("unsubscribe", "sendUnsubscribeRequest -  req");
        // The unsubscribe goes out only when the previous request was periodic. RequestParams is
        // set to the unsubscribe command first because sendRequestToService reads its command from
        // there.
        if (AppConstant.isPrevOnePeriodicReq) {
            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UNSUBSCRIBE_COMMAND_ID, "", 0);
            sendRequestToService(CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Goes three levels down, into appname, then format, then caseID, and returns that object; any
     * missing level or failed read is logged and gives null.
     */
    public static JSONObject LoadJsonFileDetails(String finename, String appname, String format, String caseID, Context context) {
        JSONObject loadJson;
        try {
            String jsonstring = FileWrite.loadJSONFromAssetCommon(finename);
            JSONObject jsonObject = new JSONObject(jsonstring);
            loadJson = jsonObject.getJSONObject(appname);
            loadJson = loadJson.getJSONObject(format);
            loadJson = loadJson.getJSONObject(caseID);

            return loadJson;
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());

        }
        return null;
    }
    public static byte[] copyLastTwoArrayOfRange(byte[] src){
        // Returns the final two bytes; an array shorter than two bytes makes copyOfRange throw.
        return Arrays.copyOfRange(src, (src.length - 2), src.length);
    }

    /**
     * Copies the first three bytes into a 20-byte packet whose other 17 bytes are zero; the input
     * must hold at least three bytes.
     */
    public static byte[] threeByteConvertintoTwentyByte(byte[] emmclength){
        byte[] packetbyte = new byte[20];
        packetbyte[0]=emmclength[0];
        packetbyte[1]=emmclength[1];
        packetbyte[2]=emmclength[2];
        for(int loop = 3; loop<packetbyte.length; loop++)
            packetbyte[loop] = 0x00;
        return packetbyte;
    }

    /**
     * It will multiply each stings by 100 and return integer
     *
     * @param convert_string convert_string
     * @return STing value, Multiplied by 100 and return Integer value
     */
    public static int StringIntoMultipleFactorHundred(String convert_string) {
        // Math.round is needed because the product is not always exact: "1.15" gives
        // 114.99999999999999, which rounds to 115 but would cast down to 114. A null or empty
        // string gives 0, and a non-numeric string throws NumberFormatException to the caller.
        if (convert_string != null && !convert_string.isEmpty())
            return (int) Math.round(Double.parseDouble(convert_string) * 100);
        else
            return 0;
    }

    /**
     *
     * @param given_val value to divide
     * @return Return value of Given value devided by 10
     */
    public static double IntDivedbyTen(int given_val) {
        // Integer tenths to a decimal, for example 25 gives 2.5.
        return (double) given_val / 10;
    }

    /**
     * It will multiply each stings by 10 and return integer
     * @param convert_string convert_string
     * @return  STing value, Multiplied by 10 and return Integer value
     */
    public static int StingIntoMultipleFactorTen(String convert_string) {
        if (convert_string != null && !convert_string.isEmpty()) {
            double multipleVarible = 0.00;

            // When the device language is Spanish and the text has a comma, the Spanish number
            // format reads the comma as the decimal point, so "12,5" gives 12.5 and then 125.
            if ((Locale.getDefault().getLanguage()).equals("es") && convert_string.contains(",")) {

                NumberFormat format = NumberFormat.getInstance(Locale.forLanguageTag("es"));
                Number number = null;
                try {
                    number = format.parse(convert_string);
                } catch (ParseException e) {
                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                }
                multipleVarible = number.doubleValue();
            } else {
                multipleVarible = Double.parseDouble(convert_string);
            }

            // Other input goes through Double.parseDouble, so "3.14" gives 31.4, which rounds to
            // 31.
            return (int) Math.round(multipleVarible * 10);
        } else
            return 0;
    }

    public static boolean isInvalidMessageCount(byte[] responsebyte){
        // Only the status byte at index 1 is checked, against three AppConstant error codes; the
        // array must hold at least two bytes.
        if (responsebyte[1] == AppConstant.INCORRECT_MESSAGE_SEQUENCE || responsebyte[1] == AppConstant.INVALID_PARAMETER_COUNT
                || responsebyte[1] == AppConstant.INCORRECT_COMMAND_ID) {
            return true;
        }

        return false;
    }

    //string to hex
    public static String toHex(String arg) {
        try {
            return String.format("%x", new BigInteger(1, arg.getBytes("UTF-8")));
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return null;
    }

    //seedkey
    public static long SeedKeyGen(long seed_key) {
        // Turns a seed into a key with 32 rounds of shift, add, XOR and OR mixing. The result is
        // always a 32-bit value held in a non-negative long.
        long sum = 0;
        // The two round constants are built by packing four of the seed words, one per byte, each
        // in its own order.
        long key0 = (seedKeyWord2 << 0x18 & 0xFF000000)
                | (seedKeyWord4 << 0x10 & 0x00FF0000)
                | (seedKeyWord1 << 0x08 & 0x0000FF00)
                | (seedKeyWord0 & 0x000000FF);
        long key4 = (seedKeyWord0 << 0x18 & 0xFF000000)
                | (seedKeyWord5 << 0x10 & 0x00FF0000)
                | (seedKeyWord3 << 0x08 & 0x0000FF00)
                | (seedKeyWord2 & 0x000000FF);
        // Only the low 32 bits of the input affect the result, because every later use of seed_key
        // is an addition followed by a 32-bit mask.
        long seedkey = (seed_key ^ seedKeyWord1) & 0xFFFFFFFFL;

        // Each round adds key0 to the running sum, updates seed_key from seedkey, and then updates
        // seedkey from the new seed_key; this order matters because the second update reads the
        // first one's result.
        for (int i = 0; i < 32; i++) {
            sum += key0;
            seed_key = (seed_key + (((seedkey << 4) + key4) | ((seedkey + sum) ^ ((seedkey >> 5) + key4)))) & 0xFFFFFFFFL;
            seedkey = (seedkey + ((((seed_key << 4) + key4) ^ (seed_key + sum)) | ((seed_key >> 5) + key4))) & 0xFFFFFFFFL;
        }
        // The two mixed halves are XORed to give the returned key.
        return ((seed_key & 0xFFFFFFFFL) ^ (seedkey & 0xFFFFFFFFL));
    }

    public static boolean NumberValidation(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // Accepts an optional minus sign and digits with an optional fraction: "-12.5" and "7"
        // pass, while "+3", ".5" and "5." fail.
        String regex = "-?\\d+(\\.\\d+)?"; //negative number allow here.
        return str.matches(regex);
    }

    /*milisecond to HH:mm:ss*/
    public static String formatHHMMSS(long miniseconds)
    {
        // Each field subtracts the whole larger units, so 3723000 ms gives "01:02:03". Hours are
        // not wrapped at 24, so 90000000 ms gives "25:00:00".
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(miniseconds),
                TimeUnit.MILLISECONDS.toMinutes(miniseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(miniseconds)),
                TimeUnit.MILLISECONDS.toSeconds(miniseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(miniseconds)));
    }

    public static String timeoutDataInterpretation(String precision_test){
        String print = "";
        try {
            // Parsing and then printing again normalises the text, so "0300000" still matches
            // "300000". Non-numeric text throws; the exception is logged and an empty string is
            // returned.
            int precision_interval = Integer.parseInt(precision_test);
            String precision_interval_string = "" + precision_interval;
            if (precision_interval_string.equals("300000")) {
                print = "5 min";
            } else if (precision_interval_string.equals("600000")) {
                print = "10 min";
            } else if (precision_interval_string.equals("900000")) {
                print = "15 min";
            } else if (precision_interval_string.equals("1200000")) {
                print = "20 min";
            } else if (precision_interval_string.equals("1500000")) {
                print = "25 min";
            } else if (precision_interval_string.equals("1800000")) {
                print = "30 min";
            } else if (precision_interval_string.equals("2700000")) {
                print = "45 min";
            } else if (precision_interval_string.equals("3600000")) {
                print = "1:00 h";
            } else if (precision_interval_string.equals("4500000")) {
                print = "1:15 h";
            } else if (precision_interval_string.equals("5400000")) {
                print = "1:30 h";
            } else if (precision_interval_string.equals("6300000")) {
                print = "1:45 h";
            } else if (precision_interval_string.equals("7200000")) {
                print = "2:00 h";
            } else if (precision_interval_string.equals("10800000")) {
                print = "3:00 h";
            } else if (precision_interval_string.equals("14400000")) {
                print = "4:00 h";
            } else if (precision_interval_string.equals("18000000")) {
                print = "5:00 h";
            } else if (precision_interval_string.equals("21600000")) {
                print = "6:00 h";
            } else if (precision_interval_string.equals("25200000")) {
                print = "7:00 h";
            } else if (precision_interval_string.equals("28800000")) {
                print = "8:00 h";
            } else if (precision_interval_string.equals("32400000")) {
                print = "9:00 h";
            } else if (precision_interval_string.equals("36000000")) {
                print = "10:00 h";
            } else if (precision_interval_string.equals("39600000")) {
                print = "11:00 h";
            } else if (precision_interval_string.equals("43200000")) {
                print = "12:00 h";
            } else if (precision_interval_string.equals("15000")) {
                print = "15s";
            } else if (precision_interval_string.equals("30000")) {
                print = "30s";
            } else if (precision_interval_string.equals("45000")) {
                print = "45s";
            } else if (precision_interval_string.equals("60000")) {
                print = "1:00 min";
            } else if (precision_interval_string.equals("75000")) {
                print = "1:15 min";
            } else if (precision_interval_string.equals("90000")) {
                print = "1:30 min";
            } else if (precision_interval_string.equals("105000")) {
                print = "1:45 min";
            } else if (precision_interval_string.equals("120000")) {
                print = "2:00 min";
            } else if (precision_interval_string.equals("0")) {
                print = "Disable";
            } else {
                try {
                    // A millisecond value with no preset label is shown in seconds, so 5000 gives
                    // "5.0 Sec".
                    print = precision_interval * 0.001 + " Sec";
                } catch (Exception e) {
                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                }

            }
        }
        catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return print;
    }


    //int to 16 binary digits, least significant first, zero padded
    public static int intTo16bit(String strint, Vector bytes) {
        int i = 0;
        try {
            // Takes the decimal binary digits of the value and reads them as a decimal long, so
            // they can be zero-padded with %d formatting: 5 gives "101", which is padded to
            // "0101".
            String bi = Integer.toBinaryString(Integer.parseInt(strint));

            long strtoint = Long.parseLong(bi);
            String value = "";
            // Values of up to four bits are padded to 4 digits; larger ones are padded to at least
            // 8. The digits are then added to the vector last digit first, so the least
            // significant bit comes first.
            if (bi.length() > 4) {
                value = String.format("%08d", strtoint);
                int[] binaryseparate = new int[value.length()];
                i = 0;
                for (int index = 0; index < value.length(); index++) {
                    i = Integer.parseInt(Character.toString(value.charAt(index)));
                    binaryseparate[index] = i;
                }
                for (int index = value.length() - 1; index >= 0; index--) {
                    bytes.add(binaryseparate[index]);
                }
            } else {
                value = String.format("%04d", strtoint);
                int[] binaryseparate = new int[4];
                i = 0;
                for (int index = 0; index < 4; index++) {
                    i = Integer.parseInt(Character.toString(value.charAt(index)));
                    binaryseparate[index] = i;
                }
                for (int index = 3; index >= 0; index--) {
                    bytes.add(binaryseparate[index]);
                }
            }

            // Zeros fill the vector up to 16 entries. For 5 it receives 1,0,1,0 and then twelve
            // 0s; for 300 (nine digits) it receives the nine bits and then seven 0s. Values over
            // 16 bits get no padding and more than 16 entries.
            if (value.length() > 4) {
                for (int index = 0; index < 16 - value.length(); index++) {
                    bytes.add(0);
                }
            } else {
                for (int index = 0; index < 12; index++) {
                    bytes.add(0);
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }

        // i ends as the last digit parsed, which is the least significant bit: 1 for 5, 0 for 300.
        // It is 0 if parsing failed first, for example on a negative value, whose 32-digit binary
        // string overflows Long.parseLong.
        return i;
    }

    //calender date
    public static String msToCalendarDays(int days) throws ParseException {
        // The input is a day count from 1 January 1984, and the result is formatted as yyyy:MM:dd.
        // For example, 31 gives "1984:02:01", using the device's default time zone.
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy:MM:dd");
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date initial = formatter.parse("01/01/1984");
        Calendar cal = Calendar.getInstance();
        cal.setTime(initial);
        // add the given number of days to 01/01/1984
        cal.add(Calendar.DATE, days);
        Date date = cal.getTime();
        return format2.format(date);
    }

    public static double CelsiusToFahrenheit(double celsiusTemperatureToConvert) {
        // 100 °C gives 212 °F; the inverse below turns 212 back into 100.
        return celsiusTemperatureToConvert * 1.8 + 32;
    }

    public static double FahrenheitToCelsius(double fahrenheitTemperatureToConvert) {
        return (fahrenheitTemperatureToConvert - 32) * (5.0 / 9.0);
    }

    public static int remainingFaultCount() {
        return 11;
    }

    /**
     * Compares two versions, part by part; letters count as their position in the alphabet.
     *
     * @param v1 v1 first version
     * @param v2 v2 second version
     * @return 0 if both are equal, 1 if v1 is greater, 2 if v1 is less, otherwise -1
     */
    public static int VersionCompare(String v1, String v2) {
        // The shorter version is padded with ".0" parts until both have the same number of dots,
        // so "1.2" against "1.2.0" becomes an exact match and returns 0.
        int countdots1 = StringUtils.countMatches(v1, ".");
        int countdots2 = StringUtils.countMatches(v2, ".");
        if (countdots1 != countdots2) {
            int placeToAppend = Math.abs(countdots1 - countdots2);
            if (countdots1 > countdots2)
                for (int i = 1; i <= placeToAppend; i++)
                    v2 += ".0";
            else
                for (int i = 1; i <= placeToAppend; i++)
                    v1 += ".0";
        }

        if (v1.equals(v2)) {

            return 0;
        }
        // StringUtils.split drops empty parts, so both arrays must still be the same length; a
        // doubled dot such as "1..2" breaks that.
        String[] arr1 = StringUtils.split(v1, ".");
        String[] arr2 = StringUtils.split(v2, ".");
        int i = 0;
        while (i < arr1.length) {
            char[] ch1 = arr1[i].toCharArray();
            int length = ch1.length;
            String encoder1 = "", encoder2 = "";
            for (int j = 0; j < length; j++) {

                int charCode = ch1[j];
                // A lower-case letter becomes its alphabet position as two digits, so 'a' gives
                // "01" and 'z' gives "26"; digits are copied as they are. An upper-case letter
                // gives a negative code, and the parse below then throws.
                if (Character.isLetter((char) charCode)) {
                    charCode = ch1[j] - 96;
                    if (charCode < 10) {
                        String finalValue = "0" + charCode;
                        encoder1 = encoder1 + finalValue;
                    } else {
                        encoder1 = encoder1 + String.valueOf(charCode);
                    }

                } else {
                    encoder1 = encoder1 + String.valueOf((char) charCode);
                }
            }
            ch1 = arr2[i].toCharArray();
            length = ch1.length;
            for (int j = 0; j < length; j++) {
                int charCode = ch1[j];
                if (Character.isLetter((char) charCode)) {
                    charCode = ch1[j] - 96;
                    if (charCode < 10) {
                        String finalValue = "0" + charCode;
                        encoder2 = encoder2 + finalValue;
                    } else {
                        encoder2 = encoder2 + String.valueOf(charCode);
                    }

                } else {
                    encoder2 = encoder2 + String.valueOf((char) charCode);
                }
            }
            // The leading "1" keeps zero-padded codes from losing digits when parsed: "2a" becomes
            // 1201 and "10" becomes 110, so 2a ranks above 10. A part too long for an int throws.
            arr1[i] = "1" + encoder1;
            arr2[i] = "1" + encoder2;
            int value1 = Integer
                    .parseInt(arr1[i]);
            int value2 = Integer
                    .parseInt(arr2[i]);
            // The first part that differs decides the result: 1 when v1 is greater, 2 when it is
            // smaller.
            if (value1 != value2)
                return value1 > value2 ? 1 : 2;
            i++;
        }
        // -1 means every part matched numerically even though the strings differ, for example
        // "1.01" against "1.1", which both encode to 101.
        return -1;
    }

    public static double kmphTOmph(double value) {
        // 100 km/h gives about 62.14 mph; mphTOkmph below uses the inverse factor.
        return value * 0.621371;
    }

    public static double mphTOkmph(double value) {
        return value * 1.60934350210102;
    }

    public static void setDefaultsArrList(String key, ArrayList<Object> list, Context mContext) {
        // The list is copied and saved as a Gson JSON string under the key in the default shared
        // preferences. apply() updates the in-memory preferences at once and writes to disk in the
        // background.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        Gson gson = new Gson();

        ArrayList<Object> temp = new ArrayList<>();
        temp.addAll(list);
        String json = gson.toJson(temp);
        editor.putString(key, json);
        editor.apply();     // This line is IMPORTANT !!!
    }

    public static ArrayList<Object> getDefaultsArrList(String key, Context mContext) {
        // A missing key gives a null string, which Gson turns into null. Numbers come back as
        // Double in an Object list, so a stored 5 is read back as 5.0.
        return (ArrayList<Object>) fromJson(PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, null), new TypeToken<ArrayList<Object>>() {
        }.getType());

    }

    public static Object fromJson(String json, Type type) {
        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }

    public static Vector getParametersValues(String subscribeParamsJson) {
        Gson gson = new Gson();
        Vector<String> multipleParamResult = new Vector<>();
        try {
            // Null or blank input gives an empty vector. Input that is not an object, or that has
            // no "Parameters" member, throws inside the try; the exception is logged and the empty
            // vector is returned.
            if (subscribeParamsJson != null && subscribeParamsJson != "") {
                JsonElement responseElem = gson.fromJson(subscribeParamsJson, JsonElement.class);

                if (responseElem != null && !responseElem.isJsonNull()) {
                    JsonObject responseRootObj = responseElem.getAsJsonObject();

                    if (responseRootObj != null && !responseRootObj.isJsonNull()) {
                        JsonElement Parameters = responseRootObj.get("Parameters");
                        String param = Parameters.toString();
                        Gson gsonObj = new GsonBuilder().disableHtmlEscaping().create();
                        Type type = new TypeToken<Map<String, Property>>() {
                        }.getType();
                        // Gson fills the map in the order of the JSON source, and the
                        // LinkedHashMap copy keeps that order, so the Display values come out in
                        // the order they appear in the file.
                        Map<String, Property> myMap = gsonObj.fromJson(param, type);
                        LinkedHashMap<String, Property> orderedParams = new LinkedHashMap<>(myMap);
                        for (Map.Entry<String, Property> entry : orderedParams.entrySet()) {
                            multipleParamResult.add(entry.getValue().Display);
                        }
                    }
                }
            }
        } catch (Exception e) {
            try {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            } catch (Exception e1) {
                FileWrite.Log(e1.getMessage() + FileWrite.limitStackTrace(e1.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            }
        }

        return multipleParamResult;
    }

    /**
     * This method used to trigger toast in center of mobile.
     *
     * @param toast_string text to show
     */

    public static void showToastAtCenter(int id, String toast_string, int lengthTime, int gravity) {
        // Without an application context no toast is shown. When id is not -1, the string resource
        // is put in front of the given text.
        Context appContext = CCDTDiagApp.getAppContext();
        if(appContext == null){
            return;
        }

        Toast mToast;
        if (id != -1)
            mToast = Toast.makeText(appContext, appContext.getString(id) + toast_string, lengthTime);
        else
            mToast = Toast.makeText(appContext, toast_string, lengthTime);

        // From Android 11 (R), text toasts ignore setGravity and getView returns null, so the
        // position and the cyan text colour are set only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            mToast.setGravity(gravity, 0, 0);
            TextView tv = mToast.getView().findViewById(android.R.id.message);
            tv.setTextColor(Color.CYAN);
        }
        mToast.show();

    }

    public static ArrayList<Object> getRegisterValueUsingParamName(Context context, List<String> paramName) {

        ArrayList<Object> registerNumber = new ArrayList<>();

        try {
            // Maps each display name to its Register value from the subscribedata section of
            // CCDT_SubscribeData.json, keeping the input order.
            String jsonstring = FileWrite.loadJSONFromAssetCommon("CCDT_SubscribeData.json");
            JSONObject jsonObject = new JSONObject(jsonstring);
            JSONObject Subscribejson = jsonObject.getJSONObject("CCDT");
            JSONObject paramJson = Subscribejson.getJSONObject("DataID");
            Subscribejson = paramJson.getJSONObject("subscribedata");

            for (int i = 0; i < paramName.size(); i++) {
                String name = paramName.get(i);
                // Names are cut at their first colon, so "Speed: 40" is looked up as "Speed".
                // "Timeout:" is joined first so that its colon survives the cut, and it is
                // restored below: "Idle Timeout:" keeps its colon for the lookup.
                if(name.contains("Timeout:")){
                    name = name.replace("Timeout:", "Timeout");
                }
                if(name.contains(":"))
                {
                    name =  name.substring(0, name.indexOf(":"));
                }
                // "Vehicle Time" has no single entry and always expands to the two registers 21
                // and 22.
                if (name.equals("Vehicle Time")) {
                    registerNumber.add(21);
                    registerNumber.add(22);
                } else {
                    if (name.contains("Timeout")){
                        name = name.replace("Timeout", "Timeout:");
                    }
                    // A name with no entry throws JSONException, which ends the loop; the
                    // registers found before it are still returned.
                    paramJson = Subscribejson.getJSONObject(name);
                    registerNumber.add(paramJson.get("Register"));
                }
            }
        } catch (JSONException e) {
            Log.e("Json Exception --->", "" + "(" + e + ")");
        }
        return registerNumber;
    }
    public static ArrayList<String> getParamNameUsingRegisterValue(List<Integer> registerValue) {
        ArrayList<String> paramName = new ArrayList<>();
        try {
            String jsonstring = FileWrite.loadJSONFromAssetCommon("CCDT_SubscribeData.json");
            JSONObject jsonObject = new JSONObject(jsonstring);
            JSONObject rootObject = jsonObject.getJSONObject("CCDT");
            rootObject = rootObject.getJSONObject("DataID");
            JSONObject subscribeObject = rootObject.getJSONObject("subscribedata");
            Iterator<String> iteratorParent = subscribeObject.keys();
            // Results follow the asset's key order, not the input order. A key is added once for
            // each matching input element, so duplicate register values give duplicate names.
            while (iteratorParent.hasNext()) {
                String key = iteratorParent.next();
                JSONObject innerObject = subscribeObject.getJSONObject(key);
                for (int i = 0; i < registerValue.size(); i++) {
                    Integer object = registerValue.get(i);
                    int num = object;
                    // The comparison uses equals on the parsed JSON value, so a Register stored as
                    // a string such as "5" does not match the Integer 5.
                    if(innerObject.get("Register").equals(object)){
                        paramName.add(key);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("Json Exception --->", "" + "(" + e + ")");
        }

        return paramName;
    }
    public static boolean containsIgnoreCase(String str, String subString) {
        if (str == null || subString == null) {
            return false;
        }

        // An empty substring matches at index 0, so the result is true; a substring longer than
        // str makes max negative and the result false.
        int len = subString.length();
        int max = str.length() - len;

        for (int i = 0; i <= max; i++) {
            if (str.regionMatches(true, i, subString, 0, len)) {
                return true;
            }
        }

        return false;
    }

    //spilt a byte array into block(512)
    public static byte[][] bytesplit(byte[] binaryfile, final int size) {
        // Cuts the array into size-byte blocks, with a shorter last block for the remainder. For
        // example, 1030 bytes with size 512 gives blocks of 512, 512 and 6. An empty array gives
        // zero blocks, and a size of 0 throws ArithmeticException.
        byte[][] content = null;
        int eof = binaryfile.length % size;
        if (binaryfile.length % size == 0) {
            content = new byte[binaryfile.length / size][];
        } else {
            content = new byte[(binaryfile.length / size) + 1][];
        }
        int arrayCounter = 0;
        int chunkStart = 0;
        int chunkEnd = size;
        int block = 0;
        while (chunkStart < binaryfile.length) {
            // copyOfRange pads with zeros past the end of the source, so the last block is first a
            // full size bytes and then trimmed to eof below.
            byte[] tmp = Arrays.copyOfRange(binaryfile, chunkStart, chunkEnd);
            chunkStart += size;
            chunkEnd += size;
            content[arrayCounter] = new byte[size];
            content[arrayCounter] = tmp;
            if (arrayCounter != content.length - 1) {
                arrayCounter += 1;
                block += 1;
            } else {
                // The last block is trimmed only when there is a remainder, so an exact multiple
                // keeps full blocks throughout.
                if (binaryfile.length % size != 0) {
                    content[arrayCounter] = Arrays.copyOf(tmp, eof);
                }
                break;
            }

        }
        return content;
    }

    public static byte[][] bytesplitForHex(byte[] binaryfile, final int size, Context context) {
        byte[][] content = null;
        int eof = 0;
        eof = binaryfile.length % size;
        if (binaryfile.length % size == 0) {
            content = new byte[binaryfile.length / size][];
        } else {
            content = new byte[(binaryfile.length / size) + 1][];
        }
        int arrayCounter = 0;
        int chunkStart = 0;
        int chunkEnd = size;
        int block = 0;
        // Uses the same block splitting as bytesplit; the blocks are then put in a list and
        // deep-copied.
        while (chunkStart < binaryfile.length) {
            byte[] tmp = Arrays.copyOfRange(binaryfile, chunkStart, chunkEnd);
            chunkStart += size;
            chunkEnd += size;
            content[arrayCounter] = new byte[size];
            content[arrayCounter] = tmp;
            if (arrayCounter != content.length - 1) {
                arrayCounter += 1;
                block += 1;
            } else {
                if (binaryfile.length % size != 0) {
                    content[arrayCounter] = Arrays.copyOf(tmp, eof);
                }
                break;
            }
        }

        ArrayList<byte[]> arrayList = new ArrayList<>();
        for (int i = 0; i < content.length; i++) {
            packetIgnore(content[i]);
            arrayList.add(content[i]);
        }
        // The result is a copy of the blocks, and as a side effect AppConstant.imagesize is set to
        // the total byte count.
        return cloneByteArrayToFourByte(arrayList);


    }

    static byte[][] cloneByteArrayToFourByte(ArrayList<byte[]> bufferArrayList) {
        // Each block is copied into a new array, so the returned blocks share no storage with the
        // list. The summed lengths, for example 1030 for the split above, are stored in the shared
        // AppConstant.imagesize.
        byte[][] newArray = new byte[bufferArrayList.size()][];
        int totalImageSize=0;
        for (int i = 0; i < newArray.length; i++) {
            newArray[i] = new byte[bufferArrayList.get(i).length];
            System.arraycopy(bufferArrayList.get(i), 0, newArray[i], 0, bufferArrayList.get(i).length);
            totalImageSize+=bufferArrayList.get(i).length;
        }
        AppConstant.imagesize=totalImageSize;
        return newArray;
    }

    static boolean packetIgnore(byte[] buffer) {
        // True only when every byte is 0xFF; an empty buffer also gives true because the loop
        // never runs.
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }

    public static byte[] copyTwoArrayCopyOfRange(byte[] src){
        // Returns the first two bytes; a shorter array is padded with zeros, so an empty array
        // gives {0, 0}.
        return Arrays.copyOfRange(src, 0, 2);
    }

    public static byte[] copyLastThreeWithoutCRC(byte[] src){
        // Returns bytes 6 to 8; the source must hold at least six bytes, and missing bytes past
        // its end come back as zeros.
        return Arrays.copyOfRange(src, 6, 9);
    }

    public static void clearCurrentSession() {
        // The unsubscribe is sent before the session and access flags are cleared and both
        // sequence counters are reset to 0.
        AppUtility.sendUnsubscribeRequest();

        CCDTReqAndRespManager.isSessionCreate = false;
        CCDTReqAndRespManager.isAccessLevel = false;
        AppConstant.versonCheckPopUpShowed = false;
        AppConstant.isCartypeEnabled = false;

        AppConstant.Response_Major_Seq = 0;
        AppConstant.Response_Minor_Seq = 0;
    }


    public static int setCarStatus(int commandId) {
        // A pending car status result of 2 or 0 is copied to "car_status_val" and replaces the
        // caller's command with the car status command; any other value leaves the command
        // unchanged.
        if (PrefManager.getIntDefault("car_status_res", CCDTDiagApp.getAppContext()) == 2) {
            PrefManager.setIntDefaults("car_status_val", 2, CCDTDiagApp.getAppContext());
            commandId = AppConstant.CAR_STATUS_COMMAND_ID;
        } else if (PrefManager.getIntDefault("car_status_res", CCDTDiagApp.getAppContext()) == 0){
            PrefManager.setIntDefaults("car_status_val", 0, CCDTDiagApp.getAppContext());
            commandId = AppConstant.CAR_STATUS_COMMAND_ID;
        }
        // The result is reset to -1 every time, so each stored car status result is used once.
        PrefManager.setIntDefaults("car_status_res", -1, CCDTDiagApp.getAppContext());
        return commandId;
    }

    public static Configuration applyDefaultScreenConfig(Context context){
        // The current configuration is copied, so the context's own configuration is left
        // unchanged. Setting fontScale to 1.0 ignores the user's font size setting.
        Configuration overrideConfiguration = new Configuration(context.getResources().getConfiguration());
        overrideConfiguration.fontScale = 1.0f;

        // DENSITY_DEVICE_STABLE exists only from Android 7.0 (N). When display zoom has changed
        // the current density, the stable device density is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final int expectedDensity = DisplayMetrics.DENSITY_DEVICE_STABLE;
            final int currentDensity = context.getResources().getDisplayMetrics().densityDpi;
            if (currentDensity != expectedDensity) {
                overrideConfiguration.densityDpi = expectedDensity;
            }
        }
        return overrideConfiguration;
    }

    public static byte[]  getByteArrFromString(String s){

        // The text between the first "[" and the first "]" is split on commas, so both brackets
        // must be present. "[]" gives an empty array.
        String string = s.substring(s.indexOf("[") + 1, s.indexOf("]"));
        String[] bytevalues = new String[0];
        if (!string.isEmpty()) {
            bytevalues = string.split(",");
        }

        byte[] bytes = new byte[bytevalues.length];
        for (int i = 0, len = bytes.length; i < len; i++) {
            // Byte.decode accepts decimal, "0x" or "#" hex, and leading-zero octal values from
            // -128 to 127, with no spaces: "[1,-2,0x7F]" gives {1, -2, 127}, but " -2" with a
            // space throws.
            bytes[i] = Byte.decode(bytevalues[i]);
        }
        return bytes;
    }

    public static byte[] combineFiveByteArray(byte[] a, byte[] b, byte[] c, byte[] e, byte[] f) {

   /* the destination array must be as long as all the
        other arrays together */
        ByteBuffer buffer = ByteBuffer.wrap(new byte[a.length + b.length + c.length+e.length+f.length]);

        // Bytes are joined in argument order a, b, c, e, f, and the returned array is the buffer's
        // own backing array.
        buffer.put(a);
        buffer.put(b);
        buffer.put(c);
        buffer.put(e);
        buffer.put(f);
        return buffer.array();
    }

    public static String getStatusMessageForGenericFailure(int statusByte) {
        // Status bytes 15 to 26 are numbered retries: 15 gives "RETRY 1" and 26 gives "RETRY 12".
        if (statusByte >= 15 && statusByte <= 26) {
            return "RETRY " + (statusByte - 14);//14 -> Block Retry status byte
        }

        // Bytes 0 to 14 each have a fixed label; any other value, including a negative one, gives
        // "UNKNOWN STATUS".
        switch (statusByte) {
            case 0 -> {
               return "WAIT..";
            }
            case 1 -> {
                return "ENTER BL";
            }
            case 2 -> {
                return "VERIFY BL";
            }
            case 3 -> {
                return "VBL-STAT";
            }
            case 4 -> {
                return "ERS";
            }
            case 5 -> {
                return "ERS STAT";
            }
            case 6 -> {
                return "DATA";
            }
            case 7 -> {
                return "DATA STAT";
            }
            case 8 -> {
               return "SKIP";
            }
            case 9 -> {
                return "SKIP STAT";
            }
            case 10 -> {
                return "CRC";
            }
            case 11 -> {
                return "CRC STAT";
            }
            case 12 -> {
               return "STAT WAIT";
            }
            case 13 -> {
                return "EXIT";
            }
            case 14 -> {
               return "BLOCK RETRY";
            }
            default -> {
               return "UNKNOWN STATUS";
            }

        }
    }

    public static boolean compareVersionFromUpgradeFileForDF(String name, String version) {
        try {
            String fileVersion = "";
            try {
                // Reads an x.y.z version that follows an underscore. For names containing ".zip",
                // a dot must also follow the version, so "fw_6.1.0.zip" gives "6.1.0".
                String regexVersionRequiredFormat = "_(\\d+\\.\\d+\\.\\d+)";
                Pattern pattern = Pattern.compile(regexVersionRequiredFormat);
                Matcher matcher;
                if(name.contains(".zip")){
                    String regexVersionRequiredFormatZipfile = "_(\\d+\\.\\d+\\.\\d+)\\.";
                    pattern = Pattern.compile(regexVersionRequiredFormatZipfile);
                    matcher = pattern.matcher(name);
                }else {
                    matcher = pattern.matcher(name);
                }

                if (matcher.find()) {
                    fileVersion = matcher.group(1);
                } else {
                    // A name with no version counts as 0.0.0, which is below 6.0.0, so the method
                    // then returns true whenever the given version is above 6.0.0.
                    fileVersion = "0.0.0";
                }
            } catch (Exception e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - getVersionFromUpgradeFile Version", CCDTDiagApp.getAppContext());
                fileVersion = "0.0.0";
            }

            // True only when the file version and the given version lie strictly on opposite sides
            // of 6.0.0. For example, "fw_6.1.0.zip" with "5.9.2" gives 1 and 2, so the result is
            // true. A null version, "0.0.0", or exactly 6.0.0 on either side gives false.
            if (version != null && !(version.equals("0.0.0")) &&
                    ((AppUtility.VersionCompare(fileVersion, "6.0.0") == 1 && AppUtility.VersionCompare(version, "6.0.0") == 2)
                            || (AppUtility.VersionCompare(fileVersion, "6.0.0") == 2 && AppUtility.VersionCompare(version, "6.0.0") == 1)))
                return true;
            else
                return false;

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - getVersionFromUpgradeFile", CCDTDiagApp.getAppContext());
            return false;
        }
    }

    public static byte[] convertVersionToByteArr(String name) {
        // Uses the same name parsing as compareVersionFromUpgradeFileForDF; when there is no
        // match, or the name is null, the version stays 0.0.0.
        String fileVersion = "0.0.0";
        try {
            String regexVersionRequiredFormat = "_(\\d+\\.\\d+\\.\\d+)";
            Pattern pattern = Pattern.compile(regexVersionRequiredFormat);
            Matcher matcher;
            if(name.contains(".zip")){
                String regexVersionRequiredFormatZipfile = "_(\\d+\\.\\d+\\.\\d+)\\.";
                pattern = Pattern.compile(regexVersionRequiredFormatZipfile);
                matcher = pattern.matcher(name);
            }else {
                matcher = pattern.matcher(name);
            }

            if (matcher.find()) {
                fileVersion = matcher.group(1);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - convertVersionToByteArr", CCDTDiagApp.getAppContext());
        }

        byte[] newversion;
        try {
            // The three version numbers fill bytes 0 to 2, and byte 3 is always 0 here:
            // "app_1.2.3" gives {1, 2, 3, 0}. Numbers above 127 wrap in the byte cast, so 200 is
            // stored as -56, with the same bits as 0xC8.
            String[] parts = fileVersion.split("\\.");
            newversion = new byte[4];
            for (int i = 0; i < newversion.length; i++) {
                if (i <= parts.length - 1)
                    newversion[i] = (byte) Integer.parseInt(parts[i]);
                else
                    newversion[i] = 0;
            }
        } catch (Exception e) {
            // If any part fails to parse, the whole result falls back to four zero bytes.
            newversion = new byte[]{0, 0, 0, 0};
        }
        return newversion;
    }

}
