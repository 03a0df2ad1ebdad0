/*
 * Holds a dotted numeric version and orders versions part by part as integers, with missing parts
 * counting as 0, so "1.2" equals "1.2.0" and hashCode agrees with equals. Static helpers unpack
 * version numbers given as decimal text. Bit masks pick bytes out of the integer and join them
 * with dots, while other helpers split part or device numbers by decimal digits. Some helpers log
 * parse failures and return partial text; others let NumberFormatException propagate.
 */
package com.cc.ccdtdiagapp.utilities.others;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

public class Version {
    private String version;

    public final String get() {
        return this.version;
    }

    public Version(String version) {
        if (version == null)
            throw new IllegalArgumentException("Version can not be null");
        // Accepts digit runs joined by single dots, so "", "1.", ".1" and "1..2" are rejected; a
        // digit run too long for an int passes here but fails later in Integer.parseInt.
        if (!version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.version = version;
    }

    /**
     * Compares numerically, so "1.10" is greater than "1.9", unlike string order; a null argument
     * counts as smaller and gives 1.
     */
    public int compareTo(Version that) {
        if (that == null)
            return 1;
        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if (thisPart < thatPart)
                return -1;
            if (thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }

        if (that == null) {
            return false;
        }

        // Requires an exact class match, so a subclass instance never equals a Version.
        if (this.getClass() != that.getClass()) {
            return false;
        }
        return this.compareTo((Version) that) == 0;
    }

    /**
     * Built from the parts without trailing zero parts, so versions that are equal hash alike.
     */
    @Override
    public int hashCode() {
        String[] parts = this.get().split("\\.");
        int length = parts.length;
        // At least one part is kept, so "2.0.0" and "2" both hash to 2.
        while (length > 1 && Integer.parseInt(parts[length - 1]) == 0)
            length--;
        int hash = 0;
        for (int i = 0; i < length; i++)
            hash = 31 * hash + Integer.parseInt(parts[i]);
        return hash;
    }

     /**
      * Takes the top byte as the first number, bits 16–23 as the second and the low byte as the
      * third; bits 8–15 are not used. E.g. 16,908,291 (0x01020003) gives "1.2.3".
      */
     public static String extractBmsVersion(String bmsVersion) {
        //sample input --- bmsVersion = "1029133"  sample output -- version = "0.15.13"

        int PatchL=0, Minor=0, PatchH=0;

        try {
            int bms_version = Integer.parseInt(bmsVersion);
            PatchH = bms_version & 0x000000FF;
            PatchL = (bms_version & 0xFF000000) >> 24;
            Minor = (bms_version & 0x00FF0000) >> 16;

        } catch (NumberFormatException e) {
            try {
                // Text beyond int range is parsed as a long, and only bits 0–31 feed the same
                // three fields.
                long bms_version = Long.parseLong(bmsVersion);

                PatchH = (int) (bms_version & 0x00000000000000FF);
                Minor = (int) (bms_version & 0x0000000000FF0000) >>> 16;

                PatchL = (int) (bms_version & 0x00000000FF000000) >>> 24;

            } catch (Exception e1) {
                FileWrite.Log(e1.getMessage()+FileWrite.limitStackTrace(e1.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            }

        } catch (Exception e){
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());

        }

        // If both parses fail, all three parts stay 0 and "0.0.0" is returned.
        return  PatchL + "." + Minor + "." + PatchH;
    }


    /**
     * Joins bits 16–23, 8–15 and 0–7 and ignores the top byte, e.g. 197,125 gives "3.2.5";
     * non-numeric text throws NumberFormatException.
     */
    public static String extractVcmVersion(String vcmVersion) {
        //sample input --- vcmVersion = "197131"  sample output -- version = "3.2.11"
        int no = Integer.parseInt(vcmVersion);
        return ((no & 0x00FF0000) >> 16) + "." + ((no & 0x0000FF00) >> 8) + "." + (no & 0x000000FF);
    }

    public static String VcmPartNo(String partNo, boolean addZero) {
        String PartNoFinal;
        String s = partNo;
        Double val = Double.parseDouble(s);
        // Keeps the last five decimal digits. The double prints as e.g. "42.0", so the fraction is
        // cut off, and with addZero 1,200,042 becomes "00042".
        Double Part = val % 100000;
        PartNoFinal = ("" + Part);
        if (PartNoFinal.contains(".")) {
            PartNoFinal = PartNoFinal.substring(0, PartNoFinal.indexOf("."));
        }
        if (addZero & PartNoFinal.length() < 5) {
            PartNoFinal = String.format("%05d", Integer.parseInt(PartNoFinal));
        }
        return PartNoFinal;
    }

    public static String McuDeviceName(String deviceId) {
        String McuDeviceId;
        String McuDeviceIdBeforeHyphen, McuDeviceIdAfterHyphenfinal;
        String s = deviceId;
        // Splits the number into the part above its last four decimal digits and those four
        // digits, each padded to four, e.g. 1,230,045 gives "0123-0045".
        Double val = Double.parseDouble(s);
        Double Part1 = val / 10000;
        String McuDeviceIdBeforeHyphen1 = Long.toString(Part1.longValue());
        if (McuDeviceIdBeforeHyphen1.contains(".")) {
            McuDeviceIdBeforeHyphen1 = McuDeviceIdBeforeHyphen1.substring(0, McuDeviceIdBeforeHyphen1.indexOf("."));
        }
        if (McuDeviceIdBeforeHyphen1.length() < 4) {
            McuDeviceIdBeforeHyphen = String.format("%04d", Integer.parseInt(McuDeviceIdBeforeHyphen1));
        } else {
            McuDeviceIdBeforeHyphen = McuDeviceIdBeforeHyphen1;
        }
        Double Part2 = val % 10000;
        String McuDeviceIdAfterHyphen = Double.toString(Part2);
        if (McuDeviceIdAfterHyphen.contains(".")) {
            McuDeviceIdAfterHyphen = McuDeviceIdAfterHyphen.substring(0, McuDeviceIdAfterHyphen.indexOf("."));
        }

        if (McuDeviceIdAfterHyphen.length() < 4) {
            McuDeviceIdAfterHyphenfinal = String.format("%04d", Integer.parseInt(McuDeviceIdAfterHyphen));
        } else {
            McuDeviceIdAfterHyphenfinal = McuDeviceIdAfterHyphen;
        }
        McuDeviceId = McuDeviceIdBeforeHyphen + "-" + McuDeviceIdAfterHyphenfinal;
        return McuDeviceId;
    }

    public static String McuSerial(String s, String s1, String m) {
        String mcuSerial = "";
        try {
            // Null arguments appear as "null" in the text, since string concatenation accepts
            // them.
            mcuSerial = s + s1 + "." + m;
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return mcuSerial;
    }

    public static String McuVersionOs(String valOs) {
        String VersionString;
        int valOsInt = Integer.parseInt(valOs);
        String major = String.valueOf(((valOsInt & 0xFF000000) >> 24));
        String minor = String.valueOf(((valOsInt & 0x00FF0000) >> 16));
        String build = String.valueOf(((valOsInt & 0x0000FF00) >> 8));
        String revision = String.valueOf(((valOsInt & 0x000000FF)));
        VersionString = major + "." + minor + "." + build + "." + revision;
        return VersionString;
    }

    /**
     * Uses the top byte, bits 16–23 and the low 16 bits, e.g. 0x01020304 gives "1.2.772"; if
     * parsing fails, all parts stay empty and ".." is returned.
     */
    public static String extractMcuVersion(String bms_version) {
        //sample input --- bms_version = "263217"  sample output -- version = "0.4.1073"

        String PatchH = "";

        String Minor = "";
        String Major = "";

        try {
            int data = Integer.parseInt(bms_version);
            Major = "" + ((data & 0xFF000000) >> 24);

            Minor = "" + ((data & 0x00FF0000) >> 16);
            PatchH = "" + (data & 0x0000FFFF);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return Major + "." + Minor + "." + PatchH;
    }


    /**
     * Counts decimal digits by repeated division, so 0 gives 0 and -123 gives 3.
     */
    public static int NoCount(int num) {
        int NoOfDigit = 0;
        while (num != 0) {
            num = num / 10;
            NoOfDigit = NoOfDigit + 1;
        }
        return NoOfDigit;
    }
}
