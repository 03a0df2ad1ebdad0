/*
 * Decrypts a stored C13 image and extracts the embedded files typed as primary OS or primary
 * application. A pointer in bytes 4 to 7 leads to a block whose first word, plus 24, moves it on
 * to a table of 24-byte file headers, and bytes 60 and 61 give the header count, capped at ten.
 * Each kept header's offset and length select a slice that is copied out and stored in a
 * SparseArray under its file type.
 */
package com.cc.ccdtdiagapp.utilities.upgrade;

import android.util.SparseArray;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.parser.Converter;

import java.io.File;

public class C13Parser {
    private static final int MAX_FILE_HEADERS = 10;

    public static final int PRIMARY_OS = 2003;
    public static final int PRIMARY_APPLICATION = 2004;

    /**
     * DeFragment builds instances of this nested class, not of the top-level C13FileStruct in the
     * same package.
     */
    public static class C13FileStruct {
        public int Offset;
        public int Length;
        public byte[] Data;
    }

    public static SparseArray<C13FileStruct> DeFragment(String C13path) throws Exception {
        SparseArray<C13Parser.C13FileStruct> mapping = new SparseArray<>();
        File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), C13path);
        if (!file.exists())
            throw new Exception("File not found");
        byte[] bytes = CryptoGraphy.DecryptByByteArray(C13path);
        // Anything up to 68 bytes is rejected before header fields at fixed positions are read.
        if (bytes.length <= 68) {
            throw new Exception("Invalid C13");
        }
        int tableStart = Converter.ToUInt32(bytes[7], bytes[6], bytes[5], bytes[4]);
        // Example: a pointer of 64 and a word there of 8 give a table start of 64 + 24 + 8 = 96.
        tableStart = tableStart + 24 + Converter.ToUInt32(bytes[tableStart + 3], bytes[tableStart + 2], bytes[tableStart + 1], bytes[tableStart]);
        int numFiles = Converter.ToUInt16(bytes[61], bytes[60]);
        if (numFiles > MAX_FILE_HEADERS) {
            numFiles = MAX_FILE_HEADERS;
        }
        // Rough size guard only; each header is checked again against its real position inside the
        // loop.
        if (bytes.length < 68 + numFiles * 24) {
            throw new Exception("Invalid C13");
        }
        for (int i = 0; i < numFiles; i++) {
            int headerOffset = tableStart + i * 24;
            if (bytes.length < headerOffset + 24) {
                throw new Exception("File Header not found");
            }
            int fileOffset = Converter.ToUInt32(bytes[headerOffset + 3], bytes[headerOffset + 2], bytes[headerOffset + 1], bytes[headerOffset]);
            int fileLength = Converter.ToUInt32(bytes[headerOffset + 7], bytes[headerOffset + 6], bytes[headerOffset + 5], bytes[headerOffset + 4]);
            int fileType = Converter.ToUInt16(bytes[headerOffset + 21], bytes[headerOffset + 20]);
            if (fileType == PRIMARY_OS || fileType == PRIMARY_APPLICATION) {

                C13FileStruct value = new C13FileStruct();
                value.Offset = fileOffset;
                value.Length = fileLength;
                value.Data = new byte[fileLength];
                for (int j = fileOffset, k = 0; j < fileOffset + fileLength; j++, k++)
                    value.Data[k] = bytes[j];
                // A later header of the same type replaces the earlier entry under that key.
                mapping.put(fileType, value);
            }
        }
        return mapping;
    }
}
