/*
 * Reads a downloaded firmware file in Intel HEX or Motorola S-record form and gathers its data
 * bytes into Groups of contiguous addresses. ParseFileFromDownload picks the parser by extension;
 * each data record extends the last Group when its address equals nextAddress and otherwise starts
 * a new one, after which nextAddress moves past the record. The .mot file is decrypted and each
 * record checksum-checked, while the .hex file is read as plain text. Once parsing ends every
 * Group is prefixed with its address and length, and GetByteBuffer joins all Groups into one
 * array.
 */
package com.cc.ccdtdiagapp.utilities.upgrade;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.parser.Converter;
import com.cc.ccdtdiagapp.utilities.parser.Helper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CCDTPackets {
    private static final int ADDRESS_SIZE = 4;
    private static final int CRC_LENGTH = 1;
    private static final int M_S_DATA_START_INDEX = 4;
    private static final int M_S_LENGTH_LENGTH = 2;
    private static final int M_S_RECORD_TYPE_LENGTH = 2;
    private static final int M_S_RECORD_TYPE_INDEX = 0;
    private static final int M_S_LENGTH_INDEX = M_S_RECORD_TYPE_INDEX + M_S_RECORD_TYPE_LENGTH;
    /**
     * Decoded S-record bytes start with the count at index 0, so the 4-byte address sits at 1 to 4
     * and data starts at 5.
     */
    private static final int MOT_ADDRESS_START_INDEX = 1;
    private static final int MOT_DATA_START_INDEX = MOT_ADDRESS_START_INDEX + ADDRESS_SIZE;
    private static final int MOT_CRC_CHAR_LENGTH = 2;

    private static final int I_LENGTH_INDEX = 0;  // HEX is indexed from zero
    /**
     * Decoded HEX record layout: count at 0, 16-bit offset at 1 and 2, record type at 3, data from
     * DATA_START_INDEX.
     */
    private static final int I_RECORD_TYPE_INDEX = I_LENGTH_INDEX + 3;
    private static final int I_ADDRESS_INDEX = I_LENGTH_INDEX + 1;
    private static final int I_S_BYTE_DATA_INDEX = I_LENGTH_INDEX + 1;

    private static final int DATA_START_INDEX = 4;

    /**
     * A nextAddress of -1 marks that no data record has been read, so the first one opens a Group;
     * a linearAddress of -1 means no type 4 record has been seen yet.
     */
    private int nextAddress = -1;
    private short linearAddress = -1;
    /**
     * Filled in file order and never cleared here, so parsing a second file on the same instance
     * adds to the groups already held.
     */
    public List<Group> Groups = null;
    public int StartAddress = 0;

    public CCDTPackets() {
        this.Groups = new ArrayList<Group>();
    }

    public boolean ParseFileFromDownload(String fileCompletePath) throws Exception {
        if (Helper.IsNullOrWhiteSpace(fileCompletePath)) {
            return false;
        }
        // The name is resolved under bin/download in the app files directory, and this prefixed
        // path is what the parsers resolve again.
        fileCompletePath = "/bin/download/" + fileCompletePath;
        File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), fileCompletePath);
        if (!file.exists() || file.isDirectory()) {
            return false;
        } else {
            this.nextAddress = -1;
            this.linearAddress = -1;
            // The extension is taken from the last dot, dot included, and compared
            // case-sensitively; a name with no dot makes substring throw.
            String extension = fileCompletePath.substring(fileCompletePath.lastIndexOf("."));
            boolean result = false;
            switch (extension) {
                case ".hex":
                    result = formPacketFromHex(fileCompletePath);
                    // The prefixes are added even when parsing failed, so a partial result still
                    // gets its headers.
                    updateGroup();
                    return result;
                case ".mot":
                    result = formPacketFromMot(fileCompletePath);
                    updateGroup();
                    return result;
            }
        }
        return false;
    }


    /**
     * Sizes are summed first so the buffer is exactly full; after updateGroup each group adds 8
     * header bytes, e.g. two groups of 16 data bytes give 48 bytes.
     */
    public byte[] GetByteBuffer() {
        int cap = 0;
        for (Group group : this.Groups) {
            cap += group.Data.size();
        }
        ByteBuffer bb = ByteBuffer.allocate(cap);
        for (Group group : this.Groups) {
            for (Byte b : group.Data)
                bb.put(b.byteValue());
        }
        return bb.array();
    }

    private boolean formPacketFromMot(String fileCompletePath) throws Exception {
        String contents = CryptoGraphy.Decrypt(fileCompletePath);
        // Split the text into lines
        String[] lines = contents.split("\\r?\\n");
        // Loop over each line and process it
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // The first two characters pick the record type, so an empty line throws here.
            switch (line.substring(0, M_S_RECORD_TYPE_LENGTH)) {
                // Header and 16- or 24-bit address data records are skipped; only S3 data and the
                // S7 start address are used.
                case "S0":
                    break;
                case "S1":
                    break;
                case "S2":
                    break;
                case "S3":
                    if (!parseDataRecordMot(line)) {
                        return false;
                    }
                    break;
                case "S7":
                    if (!parseEndDataMot(line)) {
                        return false;
                    }
                    break;
                case "S4":
                case "S5":
                case "S6":
                case "S8":
                case "S9":
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    private boolean parseDataRecordMot(String line) {
        // The count covers address, data and checksum bytes; parsed as a signed byte, a count
        // above 7F throws NumberFormatException.
        byte length = Byte.parseByte(line.substring(M_S_LENGTH_INDEX, M_S_LENGTH_INDEX + M_S_LENGTH_LENGTH), 16);
        // Index 0 of the result is the count and the last element the checksum; e.g. count 0D
        // gives 14 bytes: count, 4 address, 8 data, checksum.
        Byte[] inputByte = Converter.HexToByteObject(line.substring(M_S_LENGTH_INDEX, M_S_LENGTH_INDEX + M_S_LENGTH_LENGTH + (length * 2)));
        if (checkCRC(inputByte)) {
            int address = Converter.ToUInt32(inputByte[MOT_ADDRESS_START_INDEX], inputByte[MOT_ADDRESS_START_INDEX + 1], inputByte[MOT_ADDRESS_START_INDEX + 2], inputByte[MOT_ADDRESS_START_INDEX + 3]);
            // A gap from the previous record's end starts a new Group; a contiguous record extends
            // the last one.
            if (this.nextAddress != address) {
                Group group = new Group();
                group.Address = address;
                this.Groups.add(group);
            }
            Group grp = this.Groups.get(this.Groups.size() - 1);
            for (int i = MOT_DATA_START_INDEX; i < inputByte.length - 1; i++) {
                grp.Data.add(inputByte[i]);
            }
            // Count minus 4 address bytes and 1 checksum is the data length; e.g. address 0x1000
            // with count 13 gives a next address of 0x1008.
            this.nextAddress = address + (length - (ADDRESS_SIZE + 1));
        } else {
            return false;
        }
        return true;
    }

    private boolean parseEndDataMot(String line) {
        byte length = Byte.parseByte(line.substring(M_S_LENGTH_INDEX, M_S_LENGTH_INDEX + M_S_LENGTH_LENGTH), 16);
        Byte[] inputByte = Converter.HexToByteObject(line.substring(M_S_LENGTH_INDEX, M_S_LENGTH_INDEX + M_S_LENGTH_LENGTH + (length * 2)));
        if (checkCRC(inputByte)) {
            StartAddress = Converter.ToUInt32(inputByte[MOT_ADDRESS_START_INDEX], inputByte[MOT_ADDRESS_START_INDEX + 1], inputByte[MOT_ADDRESS_START_INDEX + 2], inputByte[MOT_ADDRESS_START_INDEX + 3]);
        } else {
            return false;
        }
        return true;
    }

    private boolean formPacketFromHex(String fileCompletePath) throws FileNotFoundException, IOException {
        // Create a BufferedReader to read the file
        BufferedReader reader = new BufferedReader(new FileReader(new File(CCDTDiagApp.getAppContext().getFilesDir(), fileCompletePath)));
        try {
            String line;
            // Read the file line by line
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (Helper.IsNullOrWhiteSpace(line)) {
                    continue;
                }
                // Drops the leading colon so the rest decodes as hex byte pairs.
                line = line.substring(1);
                byte[] array = Converter.HexToByte(line);
                switch (array[I_RECORD_TYPE_INDEX]) {
                    case 0: // data record
                        // Data records seen before any extended linear address record are ignored.
                        if (linearAddress != -1) {
                            parseDataRecordHex(array);
                        }
                        break;
                    case 4: // extended linear address record
                        // The record's two data bytes at indices 4 and 5 give the upper 16 address
                        // bits for the data records that follow.
                        linearAddress = (short) Converter.ToUInt16(array[I_RECORD_TYPE_INDEX + 1], array[I_RECORD_TYPE_INDEX + 2]);
                        break;
                    default:
                        break;
                }
            }
        } finally {
            // Close the reader
            reader.close();
        }
        return true;
    }

    public void formPacketFromBin(String fileCompletePath) {
        // The path is opened as given, not resolved under the app files directory like the other
        // readers.
        try (FileInputStream fis = new FileInputStream(fileCompletePath)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];

            while ((nRead = fis.read(data)) != -1) {
                bos.write(data, 0, nRead);
            }

            bos.toByteArray();
        } catch (Exception ex) {
            // Failures are written to the app log through FileWrite instead of reaching the
            // caller.
            String strPath = "Log File", strAppFolder = "Subscribe";
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), strPath, strAppFolder, "Exception", CCDTDiagApp.getAppContext());
        }
    }

    private void parseDataRecordHex(byte[] array) {
        int recordLeng = array[I_LENGTH_INDEX];
        byte[] linearAddressBytes = Converter.uint16ToByte(this.linearAddress);
        // Combines the upper 16 bits from the last type 4 record with the record's 16-bit offset;
        // e.g. linear 0x0800 and offset 0x1000 give 0x08001000.
        int address = Converter.ToUInt32(linearAddressBytes[1], linearAddressBytes[0], array[I_ADDRESS_INDEX], array[I_ADDRESS_INDEX + 1]);
        if (this.nextAddress != address) {
            Group group = new Group();
            group.Address = address;
            this.Groups.add(group);
        }
        Group grp = this.Groups.get(this.Groups.size() - 1);
        for (int i = DATA_START_INDEX; i < (recordLeng + DATA_START_INDEX); i++) {
            grp.Data.add(array[i]);
        }
        // The next contiguous record must start right after this one, e.g. 0x08001000 plus 16
        // bytes gives 0x08001010.
        this.nextAddress = address + recordLeng;
    }

    /**
     * Sums every byte but the last, keeps the low 8 bits and takes their ones' complement; e.g. 03
     * 00 10 sums to 13, whose complement is EC.
     */
    private boolean checkCRC(Byte[] inputByte) {
        short temp;
        short sum = 0;

        for (int i = 0; i < inputByte.length - 1; i++) {
            temp = (short) inputByte[i];
            temp = (short) (temp & 0xFF);
            sum += temp;
        }
        sum = (short) (sum & 0xFF);
        // Casting through byte sign-extends EC to -20, matching the signed value of the checksum
        // Byte it is compared with.
        sum = (byte) ~sum;
        return inputByte[inputByte.length - 1].shortValue() == sum;
    }

    /**
     * Each call prepends another 8-byte header to every Group, which is why it runs once per
     * parse.
     */
    private void updateGroup() {
        for (Group group : this.Groups) {
            group.UpdateGroup();
        }
    }
}
