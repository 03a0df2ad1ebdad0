/*
 * Decodes a hex response into named parameter values, using a JSON layout held in content.
 * LIParser picks the layout for a module, command and parameter through GSONTool, and
 * IsLittleEndian checks the module's LittleEndian list. The register overload of Parser also keeps
 * only the requested registers and repacks their byte positions with UpdateProperty. Decoder turns
 * the hex into bytes, reads each Property by Mode and Type, then applies factor, offset, rounding,
 * enum or bitflag text and the user's temperature or distance preference; Parser returns the map
 * wrapped in an Output as JSON. Exceptions inside these steps are caught and reported through
 * IsSucceed and Message, and the only instance state, vehiceSNO, joins registers 0x0010 and 0x0011
 * when the same Mapper decodes both in that order.
 */
package com.cc.ccdtdiagapp.utilities.parser;

import android.util.Log;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Mapper {
    /**
     * Built from register 0x0010, padded to four digits, then a space and register 0x0011, padded
     * to six digits. It lives on the instance, so both registers must be decoded by the same
     * Mapper, 0x0010 first, for the pair to join.
     */
    String vehiceSNO = "";
    /**
     * Decodes every field of the selected layout, using the byte indexes exactly as the layout
     * gives them.
     */
    public String Parser(String content, String module_name, String Command,String param,String hex) throws Exception {
        Output output = new Output();
        // disableHtmlEscaping keeps characters such as '<', '>' and '=' in unit and enum text
        // literal in the JSON output.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        try {
            String liObject = LIParser(content,module_name,Command,param);
            boolean le = IsLittleEndian(content,module_name,param);
            // If the layout text can't be read as a map, Decoder returns null and putAll throws,
            // so the call ends in the catch below with IsSucceed false.
            output.Parameters.putAll(Decoder(hex, liObject, le));
            output.IsSucceed = true;
        }
        catch (Exception e) {
            output.IsSucceed = false;
            // The message is the exception text followed by a stack trace shortened by
            // FileWrite.limitStackTrace.
            output.Message = e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace());
        }

        // Set on success and failure alike, so a caller can always match the result to the hex it
        // sent.
        output.Hex = hex;

        return  gson.toJson(output);
    }

    /**
     * Keeps only the fields whose Register is listed, then renumbers their ByteIndex so the hex is
     * read as those fields packed back to back.
     */
    public String Parser(String content, String module_name, String Command, String param,String hex, int... register) throws Exception {
        Output output = new Output();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        try {
            String liObject= LIParser(content,module_name,Command,param);
            // Throws "Register(s) not found" when nothing matches, and that text becomes the
            // Output message.
            Map<String, Property> liMap = RegisterFilter(liObject, register);
            UpdateProperty(liMap);
            // Serialised again so that Decoder parses the repacked layout the same way as in the
            // unfiltered overload.
            liObject = new Gson().toJson(liMap);
            boolean le = IsLittleEndian(content,module_name,param);
            output.Parameters.putAll(Decoder(hex, liObject, le));
            output.IsSucceed = true;
        } catch (Exception e)
        {
            output.IsSucceed = false;
            output.Message = e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace());
        }
        output.Hex = hex;

        return gson.toJson(output);
    }

    /**
     * Returns the layout JSON text, or "parsing error" when GSONTool yields null. If parsing
     * throws, it logs the exception and returns null.
     */
    private String LIParser(String content, String module_name, String Command, String param)
    {
        try{
            // The cast throws when the root of content is not a JSON object, and the catch below
            // then handles it.
            JsonObject liObject = GSONTool.Parse((JsonObject) new JsonParser().parse(content), module_name, Command, param);

            if (liObject != null) {

                return liObject.toString();
            } else
                return "parsing error";

        }catch ( Exception e)
        {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }return null;
    }

    //check whether the parameter is listed as little endian for the module
    private boolean IsLittleEndian(String content, String module_name, String param)
    {
        // Parses content again, this time without a try of its own, so malformed content throws
        // straight to the caller's catch.
        JsonParser parser = new JsonParser();
        JsonObject obj = (JsonObject) parser.parse(content);
        JsonElement ele_modulename = obj.get(module_name);
        if (ele_modulename != null) {
            JsonElement ele_ZIParameters = ele_modulename.getAsJsonObject().get("LittleEndian");
            Type listType = new TypeToken<List<String>>() {}.getType();
            // When the module has no LittleEndian key, Gson turns the null element into a null
            // list and the method returns false. With LittleEndian ["RPM"] and param "RPM" it
            // returns true.
            List<String> leArrList = new Gson().fromJson(ele_ZIParameters, listType);
            if (leArrList != null)
                return leArrList.contains(param);
        }
        return false;
    }

    /**
     * The outer loop runs over the register arguments, so the result follows the argument order,
     * not the layout order: (0x11, 0x10) puts the 0x11 fields first. UpdateProperty then assigns
     * byte positions in that same order, and a repeated register adds nothing new.
     */
    private Map<String, Property> RegisterFilter(String liObject, int... register) throws Exception {
        Map<String, Property> result = new LinkedHashMap<>();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        Type type = new TypeToken<Map<String, Property>>() {}.getType();
        // Gson's map keeps the JSON key order, and the LinkedHashMap copy preserves it.
        Map<String, Property> liMap = new LinkedHashMap<>(gson.fromJson(liObject, type));

        for (int i = 0; i < register.length; i++) {
            for (Map.Entry<String, Property> entry : liMap.entrySet()) {
                Property value = entry.getValue();
                if (register[i] == value.Register) {
                    result.put(entry.getKey(), value);
                }
            }
        }
        if (result.isEmpty())
            throw new Exception("Register(s) not found");
        return result;
    }

    /**
     * Sets IsLittleEndian, Value and Display on each Property in place. A field whose decode gives
     * "" keeps Value and Display as parsed. If any later step throws, the loop stops, and the map
     * is returned with the remaining fields undecoded.
     */
    private Map<String, Property> Decoder(String hex, String liObject, boolean le) {
        Map<String, Property> liMap = null;
        try {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            Type type = new TypeToken<Map<String, Property>>() {}.getType();
            byte[] arrByte = Converter.HexToByte(hex);
            liMap = new LinkedHashMap<>(gson.fromJson(liObject, type));
            if (!liMap.isEmpty()) {
                Property lastSet = liMap.get(liMap.keySet().toArray() [liMap.size() - 1].toString());
                int byteIndex = lastSet.ByteIndex;
                int length = lastSet.Length;
                if (!Helper.IsNullOrWhiteSpace(lastSet.Mode) && lastSet.Mode.equals("bits"))
                    length = lastSet.ByteIndex;

                for (Map.Entry<String, Property> entry : liMap.entrySet()) {
                    Property value = entry.getValue();
                        // Endianness is decided per parameter, so every field in this map gets the
                        // same flag.
                        value.IsLittleEndian = le;
                        // DecodeByType returns "" for any decoding exception, such as an index
                        // past the end of a short hex, so only that field is left blank.
                        String result = DecodeByType(arrByte, value);
                        // The raw text goes through the factor and then the offset: raw 100 with
                        // Factor 0.5 and Offset -40 becomes "50.0", then "10.0".
                        if(result != null) {
                            if ((result != "")) {
                                // factor and offset are only applied when non-zero
                                String data = ApplyOffset(ApplyFactor(result, value.Factor), value.Offset);
                                // Rounds to Round places but always prints two decimals: 23.456
                                // with Round 1 gives "23.50", with a point in every locale, as
                                // the unit conversions below parse it.
                                if (value.Round != 0) {
                                    double num = Double.parseDouble(data);
                                    int decim = value.Round;
                                    double decimalNo = Math.pow(10, decim);
                                    data = String.format(Locale.US, "%.2f", Math.round(num * decimalNo) / decimalNo);
                                }
                                // Enum decoding needs plain integer text. With a non-zero Factor,
                                // Offset or Round the data reads like "50.0", parseInt throws, and
                                // Decoder stops at this field.
                                if (value.EnumMode != null && value.Enum != null) {
                                    switch (value.EnumMode) {
                                        case "enum":
                                            // A value with no entry in the Enum map is shown as
                                            // "NA".
                                            data = DecodeEnum(Integer.parseInt(data), value.Enum);
                                            break;
                                        case "BITFLAG":
                                            // Each set bit is mapped to its name: data 5 with Enum
                                            // {0:"A", 2:"C"} gives "A,C".
                                            data = DecodeBitflag(Integer.parseInt(data), value.Enum);
                                            break;
                                    }
                                }
                                // Value holds the numeric or enum text; Display below adds the
                                // unit as the user prefers it.
                                value.Value = data;

                                 if (!Helper.IsNullOrWhiteSpace(value.Unit)) {
                                    if (value.Unit.equalsIgnoreCase("Deg F") || value.Unit.equalsIgnoreCase("Deg C")) {
                                        // The stored preference is trimmed and compared
                                        // case-insensitively with "Deg F" and "Deg C". A non-empty
                                        // preference that matches neither leaves Display
                                        // untouched.
                                        String temperature = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getTempUnit();
                                        if (!temperature.isEmpty()) {
                                            // The preference matches the field's own unit, so the
                                            // value is shown unchanged with a degree sign.
                                            if (temperature.trim().equalsIgnoreCase(value.Unit)) {
                                                if (value.Unit.equalsIgnoreCase("Deg F")) {
                                                    value.Display = value.Value + " " + "°F";
                                                } else if (value.Unit.equalsIgnoreCase("Deg C")) {
                                                    value.Display = value.Value + " " + "°C";
                                                } else {
                                                    value.Display = value.Value + " " + value.Unit;
                                                }
                                            } else if (temperature.trim().equalsIgnoreCase("Deg F") && value.Unit.equalsIgnoreCase("Deg C")) {
                                                // Converts Celsius to Fahrenheit and reformats only
                                                // when Round is non-zero. This String.format has no
                                                // Locale, so its decimal separator follows the
                                                // device locale.
                                                double farh = AppUtility.CelsiusToFahrenheit(Double.valueOf(value.Value));
                                                String fahrenheit = String.valueOf(farh);
                                                int dec = value.Round;
                                                if (value.Round != 0) {
                                                    double decimalPlace = Math.pow(10, dec);
                                                    fahrenheit = String.format("%.2f", Math.round(farh * decimalPlace) / decimalPlace);
                                                }
                                                value.Display = fahrenheit + " " + "°F";
                                            } else if (temperature.trim().equalsIgnoreCase("Deg C") && value.Unit.equalsIgnoreCase("Deg F")) {
                                                // The Fahrenheit-to-Celsius result is shown as the
                                                // double's own text, with no rounding step.
                                                String cel = AppUtility.FahrenheitToCelsius(Double.valueOf(value.Value)) + "";
                                                value.Display = cel + " " + "°C";
                                            }
                                        } else {
                                            // With no stored preference, the value is shown in the
                                            // field's own unit.
                                            if (value.Unit.equalsIgnoreCase("Deg F")) {
                                                value.Display = value.Value + " " + "°F";
                                            } else if (value.Unit.equalsIgnoreCase("Deg C")) {
                                                value.Display = value.Value + " " + "°C";
                                            } else {
                                                value.Display = value.Value + " " + value.Unit;
                                            }
                                        }
                                    } else if(value.Unit.equalsIgnoreCase("Mph") || value.Unit.equalsIgnoreCase("Miles")) {
                                        // The distance preference is handled like the temperature
                                        // one: it is matched trimmed and without regard to case.
                                        String distance = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();
                                        if(!distance.isEmpty()){
                                            if (distance.trim().equalsIgnoreCase(value.Unit)) {
                                                value.Display = value.Value + " " + value.Unit;
                                            } else if (distance.trim().equalsIgnoreCase("Km") && value.Unit.equalsIgnoreCase("Mph")) {
                                                double mph = Double.valueOf(value.Value);
                                                // Uses one decimal at most: a converted 96.56 shows
                                                // as "96.6 Kmph".
                                                double km = AppUtility.mphTOkmph(mph);
                                                DecimalFormat df = new DecimalFormat("##.#");
                                                String kmText = df.format(km);
                                                value.Display = kmText + " " + "Kmph";
                                            }
                                            else if (distance.trim().equalsIgnoreCase("Km") && value.Unit.equalsIgnoreCase("Miles")) {
                                                double mph = Double.valueOf(value.Value);
                                                // Miles go through the same mph-to-kmph helper and
                                                // are labelled "Km".
                                                double km = AppUtility.mphTOkmph(mph);
                                                DecimalFormat df = new DecimalFormat("##.#");
                                                String kmText = df.format(km);
                                                value.Display = kmText + " " + "Km";
                                            }
                                            else {
                                                // Any other preference, such as "Miles" for a Mph
                                                // field, keeps the field's own unit.
                                                value.Display = value.Value + " " + value.Unit;
                                            }

                                        }
                                        else{
                                            value.Display = value.Value + " " + value.Unit;
                                        }


                                    }else {
                                        // Any other unit is appended to the value unchanged.
                                        value.Display = value.Value + " " + value.Unit;
                                    }
                                } else {
                                    // With no unit, Display is just the decoded value.
                                    value.Display = value.Value;
                                }


                            }
                        }
                }
            }

        } catch (Exception e) {
            Log.e("CCDT :: ", "Decoder Exception --->"  + e);
            // Returns whatever was decoded before the failure, or null if the map was never built.
            return liMap;
        }
      return liMap;
    }

    /**
     * Renumbers ByteIndex in map order. A non-bit field takes Length bytes. A run of "bits" fields
     * shares one byte while their original ByteIndex stays the same, and moves on when that index
     * changes or a byte field follows. Example: A (Length 2), B and C bits from byte 5, D bits
     * from byte 6, then E (Length 1) get 0, 2, 2, 3 and 4. BitIndex is left as it is.
     */
    private void UpdateProperty(Map<String, Property> liMap) {
        int byteIndex = -1;
        int currByteIndex = 0;
        boolean flagArange = false;
        for (Map.Entry<String, Property> entry : liMap.entrySet()) {
            Property val = entry.getValue();
            if (val.Mode != null && val.Mode.equals("bits")) {
                // consecutive bit fields share a byte until their source byte changes
                if (flagArange && byteIndex != val.ByteIndex) {
                    currByteIndex = currByteIndex + 1;
                }
                byteIndex = val.ByteIndex;
                val.ByteIndex = currByteIndex;
                flagArange = true;
            } else {
                // preceding bit fields occupied one byte
                if (flagArange) {
                    currByteIndex = currByteIndex + 1;
                }
                val.ByteIndex = currByteIndex;
                currByteIndex = currByteIndex + val.Length;
                flagArange = false;
            }
        }
    }

    /**
     * Picks bit or byte decoding by Mode. Any exception, including a null Type, is logged and
     * becomes "".
     */
    private String DecodeByType(byte[] arrByte, Property value) {
        try {
            if (value.Mode != null && value.Mode.equals("bits")) {
                return DecodeByBits(arrByte, value);
            } else {
                return DecodeByBytes(arrByte, value);
            }
        }catch (Exception e)
        {
            Log.e("", "Exception DecodeByType --->"  + e);
        }
        return "";
    }

    /**
     * Returns long, so a 4-byte value above Integer.MAX_VALUE stays positive. A Length other than
     * 1, 2, 4 or 8 gives 0.
     */
    private long DecodeToUInt(byte[] arrByte, Property value)
    {
        int[] arrIndex = GetIndex(value.ByteIndex, value.Length, value.IsLittleEndian);

        switch (value.Length) {
            case 1:
                // The mask drops the sign, so byte 0xF0 reads as 240 instead of -16.
                return arrByte[arrIndex[0]] & 0xFF;
            case 2:
                return Converter.ToUInt16(arrByte[arrIndex[0]], arrByte[arrIndex[1]]);
            case 4:
                return Converter.ToUInt32Long(arrByte[arrIndex[0]], arrByte[arrIndex[1]], arrByte[arrIndex[2]], arrByte[arrIndex[3]]);
            case 8:
                return Converter.ToUInt64(arrByte[arrIndex[0]], arrByte[arrIndex[1]], arrByte[arrIndex[2]], arrByte[arrIndex[3]], arrByte[arrIndex[4]], arrByte[arrIndex[5]], arrByte[arrIndex[6]], arrByte[arrIndex[7]]);
        }
        return 0;
    }

    /**
     * Supports Length 1, 2 and 4; any other length decodes as 0.
     */
    private int DecodeToSInt(byte[] arrByte, Property value)
    {
        int[] arrIndex = GetIndex(value.ByteIndex, value.Length, value.IsLittleEndian);

        switch (value.Length) {
            case 1:
                return Converter.ToInt8(arrByte[arrIndex[0]]);
            case 2:
                return Converter.ToSInt16(arrByte[arrIndex[0]], arrByte[arrIndex[1]]);
            case 4:
                return Converter.ToSInt32(arrByte[arrIndex[0]], arrByte[arrIndex[1]], arrByte[arrIndex[2]], arrByte[arrIndex[3]]);
        }
        return 0;
    }

    /**
     * Reads four bytes. With a Length under 4, the arrIndex[3] access throws, and DecodeByType
     * turns that into "".
     */
    private float DecodeToFloat(byte[] arrByte, Property value)
    {
        int[] arrIndex = GetIndex(value.ByteIndex, value.Length, value.IsLittleEndian);

        return Converter.ToFloat(arrByte[arrIndex[0]], arrByte[arrIndex[1]], arrByte[arrIndex[2]], arrByte[arrIndex[3]]);
    }

    /**
     * Copies Length bytes from ByteIndex in stored order, whatever the endianness flag says.
     */
    private String DecodeToString(byte[] arrByte, Property value)
    {
        byte[] arrTemp = new byte[value.Length];
        int j = 0;
        for (int i = value.ByteIndex; i < value.ByteIndex + value.Length; i++) {
            arrTemp[j] = arrByte[i];
            j++;
        }
        return Converter.ToString(arrTemp);
    }

    /**
     * Looks up the whole value as a key in the Enum map.
     */
    private String DecodeEnum(int data, Map<Integer, String> Enum)
    {
        if (Enum != null && Enum.containsKey(data))
            return Enum.get(data);
        else
            return "NA";
    }

    /**
     * Lists the names of set bits, lowest bit first, joined by commas. Data 6 (binary 110) with
     * {1:"Low", 2:"High"} gives "Low,High". It returns "" when Enum is null or no set bit has a
     * name.
     */
    private String DecodeBitflag(int data, Map<Integer, String> Enum)
    {
        if (Enum == null)
            return "";
        // Reversing the binary text makes position i hold bit i, with the least significant bit at
        // 0.
        char[] arrBinary = Integer.toBinaryString(data).toCharArray();
        for(int i=0;i < arrBinary.length/2;i++)
        {
            char temp = arrBinary[i];
            arrBinary[i] = arrBinary [arrBinary.length-1-i];
            arrBinary[arrBinary.length-1-i] = temp;
        }

        List<String> lstFlags = new ArrayList<String>();
        for (int i = 0; i < arrBinary.length; i++) {
            if (arrBinary[i] == '1' && Enum.containsKey(i)) {
                lstFlags.add(Enum.get(i));
            }
        }
        StringBuilder result = new StringBuilder();
        for (int i=0; i< lstFlags.size(); i++)
        {
            result.append(lstFlags.get(i)+",");
        }
        String res = result.toString();
        if (res.isEmpty())
            return res;
        // Removes the trailing comma left by the loop above.
        return res.substring(0, res.length() - 1);
    }

    private String ApplyFactor(String data, double factor)
    {
        // The result is Double text: "7" with Factor 2 becomes "14.0".
        return factor != 0 ? String.valueOf(Double.parseDouble(data) * factor) : data;
    }
    private String ApplyOffset(String data, double offset)
    {
        // Applied after the factor, so "14.0" with Offset 1.5 becomes "15.5".
        return offset != 0 ? String.valueOf(Double.parseDouble(data) + offset) : data;
    }

    /**
     * Returns byte positions ascending for big-endian and descending for little-endian: index 4,
     * length 2 gives {4,5} or {5,4}. Any other length returns an array of that size filled with
     * zeros.
     */
    private int[] GetIndex(int index, int length, boolean IsLE)
    {
        int[] result = new int[length];

        switch (length) {
            case 1:
                result[0] = index;
                break;
            case 2:
                if (!IsLE) {
                    result[0] = index;
                    result[1] = index + 1;
                } else {
                    result[0] = index + 1;
                    result[1] = index;
                }
                break;
            case 4:
                if (!IsLE) {
                    result[0] = index;
                    result[1] = index + 1;
                    result[2] = index + 2;
                    result[3] = index + 3;
                } else
                {
                    result[0] = index + 3;
                    result[1] = index + 2;
                    result[2] = index + 1;
                    result[3] = index;
                }
                break;
            case 8:
                if (!IsLE) {
                    result[0] = index;
                    result[1] = index + 1;
                    result[2] = index + 2;
                    result[3] = index + 3;
                    result[4] = index + 4;
                    result[5] = index + 5;
                    result[6] = index + 6;
                    result[7] = index + 7;
                } else
                {
                    result[0] = index + 7;
                    result[1] = index + 6;
                    result[2] = index + 5;
                    result[3] = index + 4;
                    result[4] = index + 3;
                    result[5] = index + 2;
                    result[6] = index + 1;
                    result[7] = index;
                }
                break;
        }
        return result;
    }

    private String DecodeByBytes(byte[] arrByte, Property value)
    {
        String result = "";
        // A Type other than string, uint, sint or float returns "".
        switch (value.Type)
        {
            case "string":
                result = DecodeToString(arrByte, value);
                // The decoded text is reversed by character, so "DCBA" becomes "ABCD".
                return new StringBuilder(result).reverse().toString();
            case "uint":
                // Register 0x0010 is zero-padded to four digits, 42 becoming "0042"; the padded
                // text is both stored and returned.
                if (value.Register == 0x0010){
                    result = Long.toString(DecodeToUInt(arrByte, value));
                    int length = result.length();
                    int left = 4-length;
                    if(result.length() < 4) {
                        for (int i = 0; i < left; i++)
                            result = "0" +  result;
                        vehiceSNO = result;

                    }
                    else {
                        vehiceSNO = result;
                    }
                }else if(value.Register == 0x0011) {
                    result = Long.toString(DecodeToUInt(arrByte, value));
                    int length = result.length();
                    int left = 6-length;
                    if(result.length() < 6) {
                      for (int i = 0; i < left; i++)
                        result = "0" + result;

                      vehiceSNO = vehiceSNO+" "+result;
                    }else{
                        vehiceSNO = vehiceSNO+" "+result;
                    }
                }else {

                    result = Long.toString(DecodeToUInt(arrByte, value));
                }

                return result;
            case "sint":
                return Integer.toString(DecodeToSInt(arrByte, value));
            case "float":
                // Float.toString text, for example "1.5", which the factor and offset steps can
                // parse again.
                return Float.toString(DecodeToFloat(arrByte, value));
        }
        return result;
    }

    /**
     * Reads one byte at ByteIndex, pads it to eight bits and reverses it so index i is bit i. It
     * then takes BitsLength bits upward from BitIndex, highest bit first. For 0xB4 (10110100),
     * BitIndex 2 and BitsLength 3 give bits 4, 3, 2 = "101" = 5. BitIndex + BitsLength above 8
     * throws, and DecodeByType turns that into "".
     */
    private String DecodeByBits(byte[] arrByte, Property value)
    {
        String result = Long.toBinaryString(arrByte[value.ByteIndex] & 0xFF);
        int length = result.length();
        int left = 8-length;

        for (int i = 0; i < left; i++)
            result = "0" +  result;

        char[] arrBinary = result.toCharArray();
        for(int i=0;i < arrBinary.length/2;i++)
        {
            char temp = arrBinary[i];
            arrBinary[i] = arrBinary [arrBinary.length-1-i];
            arrBinary[arrBinary.length-1-i] = temp;
        }
        char[] res = new char[value.BitsLength];
        int j = 0;
        for(int i = value.BitIndex + value.BitsLength - 1; i >= value.BitIndex; i--)
        {
            res[j] = arrBinary[i];
            j++;
        }
        return Integer.toString(Integer.parseInt(String.valueOf(res), 2));
    }

    // Calling CCDT Decoder Function
    public static String CCDTValueDecoder_New(String brand,String module_name, String Command, String param,String hex, int... register)
    {
       try{
        // Loads the brand's layout JSON with FileWrite and decodes through a fresh Mapper.
        // vehiceSNO therefore joins 0x0010 and 0x0011 only when both are requested in this one
        // call, 0x0010 first. Returns null only if loading or Parser throws; decode errors come
        // back as JSON with IsSucceed false.
        String content = FileWrite.loadJSONFromAssetCommon(brand);
           return new Mapper().Parser(content, module_name, Command,param,hex, register);

        }
       catch (Exception e) {
            Log.e("CCDT -->", "liObject Error : " + e);
      }
        return null;
    }

    public static String readFile(String path) {
        // Joins lines with no separator, so a file of "a" and "b" lines reads as "ab". On any
        // failure it logs and returns "", and try-with-resources closes the reader either way.
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            return sb.toString();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }

        return "";
    }


}
