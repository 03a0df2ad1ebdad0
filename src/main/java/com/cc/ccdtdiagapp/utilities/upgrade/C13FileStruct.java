/*
 * Plain holder for one embedded file's offset, length and copied bytes.
 */
package com.cc.ccdtdiagapp.utilities.upgrade;

public class C13FileStruct {
    public int Offset;
    public int Length;
    public byte[] Data;
}
