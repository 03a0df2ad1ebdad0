/*
 * One field of a decoding layout, filled by Gson from JSON: position, type, scaling, rounding and
 * enum rules, plus the Value and Display that Mapper's Decoder writes.
 */
package com.cc.ccdtdiagapp.utilities.parser;

import java.util.HashMap;

public class Property {
    public int Register;
    public String Type;
    public int Length;
    public String Mode;
    public int BitsLength;
    public int BitIndex;
    public double Factor;
    public double Offset;
    public String Unit;
    public String Value;
    public String Display;
    public HashMap<Integer,String> Enum;
    public String EnumMode;
    public int Round;

    public boolean IsLittleEndian;
    public int ByteIndex;

    public Property()
    {

    }

}
