/*
 * Small static checks and conversions for strings and boxed byte arrays.
 */
package com.cc.ccdtdiagapp.utilities.parser;

import java.util.Arrays;
import java.util.List;

public class Helper {
    public static boolean IsNullOrWhiteSpace(String s)
    {
        return s == null || s.trim().isEmpty();
    }

    public static byte[] ToPrimitive(Byte[] data)
    {
        final byte[] primitive = new byte[data.length];
        for(int i=0;i<data.length;i++) {
            // Unboxing a null element throws NullPointerException.
            primitive[i] = data[i];
        }
        return primitive;
    }

    public static boolean IsNumeric(String item)
    {
        // An exact, case-sensitive match against three type names.
        List<String> listNumericTypes = Arrays.asList("uint", "sint", "float");
        return listNumericTypes.contains(item);
    }

}
