/*
 * Computes a 16-bit CRC (polynomial 0x1021, start value 0, most significant bit first) over byte
 * arrays, and uses it to frame and check messages. GenCRC16 does the arithmetic, and CalcCRC
 * appends its result; CRCValidation recomputes the CRC over all but the last two bytes and
 * compares, and calcCRCWithOutAll returns only the checksum bytes.
 */
package com.cc.ccdtdiagapp.utilities.others;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CRC {
    // Returns the data with its CRC-16 appended, low byte first
    public static byte[] CalcCRC(byte[] data) {
        int crc = GenCRC16(data);
        int lowByte = (byte) (crc & 0x000000FF) & 0x000000FF;
        int highByte = (byte) ((crc >> 8) & 0x000000FF) & 0x000000FF;
        ByteBuffer wrap = ByteBuffer.allocate(data.length + 2);
        for (int i = 0; i < data.length; i++) {
            wrap.put(data[i]);
        }
        wrap.put((byte) lowByte);
        wrap.put((byte) highByte);
        return wrap.array();
    }

    /**
     * Each step casts back to short, dropping bits above 16, and the final mask maps the result to
     * 0..65535. For {0x01}, the register is 0x0100, seven plain shifts reach 0x8000, and the
     * eighth gives 0x1021; empty input returns 0.
     */
    public static int GenCRC16(byte[] data) {
        short crc, temp;
        int i, j;
        crc = 0;
        for (i = 0; i < data.length; i++) {
            temp = (short) (data[i] << 8);
            crc = (short) (crc ^ temp);
            for (j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = (short) ((crc << 1) ^ 0x1021);
                } else {
                    crc = (short) (crc << 1);
                }
            }
        }
        return crc & 0xffff;
    }

    public static boolean CRCValidation(byte[] data_before_crc_appended) {
        try {
            // Input shorter than two bytes makes copyOfRange throw; the catch logs it and the
            // method returns false. {0x01, 0x21, 0x10} passes, since the CRC of {0x01} is 0x1021,
            // stored low byte first.
            byte[] boxcrc = Arrays.copyOfRange(data_before_crc_appended, (data_before_crc_appended.length - 2), data_before_crc_appended.length);
            byte[] data = Arrays.copyOfRange(data_before_crc_appended, 0, (data_before_crc_appended.length - 2));
            byte[] datacrc = CalcCRC(data);
            datacrc = Arrays.copyOfRange(datacrc, (datacrc.length - 2), datacrc.length);
            if (Arrays.equals(boxcrc, datacrc)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return false;
    }

    /**
     * Returns only the two CRC bytes, without the data, in the byte order that
     * AppUtility.IntegerToTwobyteArray produces.
     */
    public static byte[] calcCRCWithOutAll(byte[] data) {
        byte[] crcArray;
        int crc = GenCRC16(data);
        ByteBuffer crcBuffer = AppUtility.IntegerToTwobyteArray(crc);
        crcArray = crcBuffer.array();
        return crcArray;
    }
}
