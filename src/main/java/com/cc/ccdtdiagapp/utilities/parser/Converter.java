/*
 * Static helpers that turn raw bytes into numbers and strings and back, plus a formatter that
 * shows a value with its unit. Some decoders read their bytes big-endian (b0 most significant) and
 * others little-endian (b0 least significant), so callers must pick the one that matches a field's
 * byte order. The encoders write little-endian arrays. UnitConverter reads the stored temperature
 * and distance preferences on every call and converts the value to match them.
 */
package com.cc.ccdtdiagapp.utilities.parser;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.ParseException;

public class Converter {

    /**
     * Reads two hex digits per byte, so "0AFF" gives {0x0A, (byte)0xFF}. The integer division
     * drops an odd trailing character. byteValue keeps only the low 8 bits, so 0xFF becomes -1.
     */
    public static byte[] HexToByte(String hex)
    {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hex.substring(i * 2, (i * 2 )+ 2), 16).byteValue();
        return result;
    }

    /**
     * Converts 4 bytes into an integer, reading them in big-endian order.
     */
    public static int ToUInt32(byte b0, byte b1, byte b2, byte b3)
    {
        byte[] b =new byte[]{b0 ,b1,b2,b3};

        return ByteBuffer.wrap(b).getInt();
    }

    /**
     * Little-endian: b0 is the least significant byte. getInt sign-extends into the long, so four
     * 0xFF bytes give -1.
     */
    public static long ToInt32(byte b0, byte b1, byte b2, byte b3)
    {
        byte[] b =new byte[]{b3,b2,b1,b0};

        return ByteBuffer.wrap(b).getInt();
    }

    /**
     * Little-endian output, the reverse of ToUInt32's order: 0x12345678 becomes {0x78, 0x56, 0x34,
     * 0x12}.
     */
    public static byte[] uint32ToByte(int data) {
        return new byte[] {
                (byte)(data & 0xff),
                (byte)((data >> 8) & 0xff),
                (byte)((data >> 16) & 0xff),
                (byte)((data >> 24) & 0xff)
        };
    }

    /**
     * Little-endian: 0x1234 becomes {0x34, 0x12}. The mask keeps the high byte correct even when a
     * negative short is shifted arithmetically.
     */
    public static byte[] uint16ToByte(short data) {
        return new byte[] {
                (byte)(data & 0xff),
                (byte)((data >> 8) & 0xff),
        };
    }

    public static int ToUInt16(byte b0, byte b1)
    {
        // Big-endian. Masking each byte drops its sign, so {0xFF, 0xFE} gives 65534.
        return ( (b0 & 0xff) << 8 | (b1 & 0xff) ) & 0xffff;
    }

    public static int ToUInt8(byte b0){
        return  b0 & 0xff;
    }

    public static int ToSInt16(byte b0, byte b1)
    {
        byte[] bytes = new byte[] {b0, b1};
        // Builds a four-digit hex string with b0 first, padding each byte to two digits. Parsing
        // that string and casting to short restores the sign: {0xFF, 0xFE} gives "fffe", then
        // 65534, then -2.
        StringBuffer strings = new StringBuffer(4);
        String hex="";

        for(int i=0; i<bytes.length; i++)
        {

            int v2 = bytes[i] & 0xFF;
            if(v2 < 16)
                strings.append('0');
            strings.append(Integer.toHexString(v2));
            hex=strings.toString();
        }

        return (short) Integer.parseInt(hex, 16);

    }

    public static int ToSInt32(byte a, byte b, byte c, byte d)
    {
        // Big-endian, as ToUInt32Long: a is the most significant byte, since Mapper's GetIndex
        // already puts a little-endian field's bytes in that order. The top byte is left unmasked,
        // so its sign carries into the result.
        byte[] bytes = new byte[]{d, c, b, a};
        return  bytes[3] << 24 | (bytes[2] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | (bytes[0] & 0xFF);
    }

    public static long ToUInt32Long(byte b0, byte b1, byte b2, byte b3)
    {
        // Big-endian unsigned read. The 0xFFL masks widen each byte to long before the shift, so
        // b0's top bit does not sign-extend: four 0xFF bytes give 4294967295.
        return ((b0 & 0xFFL) << 24) | ((b1 & 0xFFL) << 16) | ((b2 & 0xFFL) << 8) | (b3 & 0xFFL);
    }

    public static float ToFloat(byte b0, byte b1, byte b2, byte b3)
    {
        // The bytes are reversed so that b0 becomes the least significant byte of the IEEE 754
        // float.
        byte[] apresentacaoBigEndian = new byte[] { b3, b2, b1 , b0 };
        return ByteBuffer.wrap(apresentacaoBigEndian).getFloat();
    }

    public static String ToString(byte[] b)
    {
        ByteBuffer byteBuf = ByteBuffer.wrap(b);
        // Decodes with the platform default charset.
        return new String(byteBuf.array());
    }

    public static int ToInt8(byte b0)
    {
        // Widening keeps the sign, so 0xFF gives -1, unlike ToUInt8.
        return b0;
    }

    /**
     * Same parse as HexToByte, but it returns boxed bytes; Helper.ToPrimitive turns them back into
     * a primitive array.
     */
    public static Byte[] HexToByteObject(String hex)
    {
        int len = (hex.length() / 2);
        Byte[] result = new Byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hex.substring(i * 2, (i * 2 )+ 2), 16).byteValue();
        return result;
    }

    public static long ToUInt64(byte b0, byte b1, byte b2, byte b3,byte b4, byte b5, byte b6, byte b7)
    {

        // Big-endian: b0 is the most significant byte, so a value whose b0 has its top bit set
        // comes out negative.
        byte[] b =new byte[]{b0,b1,b2,b3,b4,b5,b6,b7};

        return ByteBuffer.wrap(b).getLong();
    }

    /**
     * Writes only the low four bytes of the long, little-endian, the same as uint32ToByte.
     */
    public static byte[] longToByte(long data) {
        return new byte[] {
                (byte)(data & 0xff),
                (byte)((data >> 8) & 0xff),
                (byte)((data >> 16) & 0xff),
                (byte)((data >> 24) & 0xff)
                };
    }

    /**
     * Picks a branch by unit, ignoring case. "Ms" goes to AppUtility.formatHHMMSS and "Days" to
     * msToCalendarDays. Temperatures and distances follow the stored preferences. Any other unit
     * is shown as "value unit". On ParseException the message is logged and an empty string is
     * returned.
     */
    public static String UnitConverter(String unit, String value) {

        String sDisplay = "";
        try {
            if (unit.equalsIgnoreCase("Ms")) {
                sDisplay = AppUtility.formatHHMMSS(Long.parseLong(value));
            } else if (unit.equalsIgnoreCase("Days")) {
                sDisplay = AppUtility.msToCalendarDays(Integer.parseInt(value));
            }else if(unit.equalsIgnoreCase("Deg F") || unit.equalsIgnoreCase("Deg C")) {
                String tempUnit = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getTempUnit();
                // An empty preference means no conversion, so the value keeps its own unit symbol.
                if (!tempUnit.isEmpty()) {
                    tempUnit = tempUnit.trim();
                    if (tempUnit.equalsIgnoreCase(unit)) {
                        if (unit.equalsIgnoreCase("Deg F"))
                            sDisplay = value + " °F";
                        else if (unit.equalsIgnoreCase("Deg C"))
                            sDisplay = value + " °C";
                        else
                            sDisplay = value + " " + unit;
                    } else if (tempUnit.equalsIgnoreCase("Deg F") && unit.equalsIgnoreCase("Deg C")) {
                        double degFahrenheit = AppUtility.CelsiusToFahrenheit(Double.valueOf(value));
                        try {
                            double places = Math.pow(10, 2);
                            // Rounds to two decimals before formatting: 98.6049 becomes 9860.49,
                            // rounds to 9860, and prints as "98.60".
                            degFahrenheit = (Math.round(degFahrenheit * places) / places);
                            sDisplay = String.format("%.2f", degFahrenheit);
                        } catch (Exception e) {
                            FileWrite.Log( e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File",
                                    "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                        }
                        // This is appended even when formatting threw, which leaves just " °F".
                        sDisplay += " °F";
                    } else if (tempUnit.equalsIgnoreCase("Deg C") && unit.equalsIgnoreCase("Deg F")) {
                        double degCel = AppUtility.FahrenheitToCelsius(Double.valueOf(value));
                        // No rounding is done here, so the double prints with all its digits.
                        sDisplay = degCel + " °C";
                    }
                }else{
                    if (unit.equalsIgnoreCase("Deg F"))
                        sDisplay = value + " °F";
                    else if (unit.equalsIgnoreCase("Deg C"))
                        sDisplay = value + " °C";
                    else
                        sDisplay = value + " " + unit;
                }
            }else if(unit.equalsIgnoreCase("Mph") || unit.equalsIgnoreCase("Miles")) {
                String unitDistance = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();
                if (!unitDistance.isEmpty()) {
                    unitDistance = unitDistance.trim();
                    if (unitDistance.equalsIgnoreCase(unit)) {
                        sDisplay = value + " " + unit;
                    } else if (unitDistance.equalsIgnoreCase("Km") && unit.equalsIgnoreCase("Mph")) {
                        double kmWithoutTrunc = AppUtility.mphTOkmph(Double.valueOf(value));
                        // Keeps one decimal place, so 62.137 becomes "62.1".
                        value = new DecimalFormat("##.#").format(kmWithoutTrunc);
                        sDisplay = value + "";
                        sDisplay += " Kmph";
                    } else if (unitDistance.equalsIgnoreCase("Km") && unit.equalsIgnoreCase("Miles")) {
                        // Distances use the same conversion as speeds, labelled "Km" instead of
                        // "Kmph".
                        double kmWithoutTrunc = AppUtility.mphTOkmph(Double.valueOf(value));
                        value = new DecimalFormat("##.#").format(kmWithoutTrunc);
                        sDisplay = value + "";
                        sDisplay += " Km";
                    } else sDisplay = value + " " + unit;
                } else sDisplay = value + " " + unit;
            }else sDisplay = value + " " + unit;
        } catch (ParseException e) {
            FileWrite.Log( e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File",
                    "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return sDisplay;
    }
}
