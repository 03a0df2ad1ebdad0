/*
 * Builds the byte frames that go out to a target device and pulls values out of the frames that
 * come back. Every request builder starts with the same ten-byte pattern: target ID, two
 * response/reserved bytes, sender ID, a two-byte address from DataId and a two-byte message type,
 * most of them followed by a two-byte length and a body. The builders only return fresh arrays and
 * never send anything; the settings they use come from PrefManager preferences, AppConstant fields
 * and AppUtility converters. The upgrade builders read image header fields, the selected upgrade
 * file name and the shared packet parser held in AppConstant. The decoders read values at fixed
 * offsets in a response array and often drop its last two bytes.
 */
package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.content.Context;
import android.util.Log;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.CRC;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.parser.Converter;
import com.cc.ccdtdiagapp.utilities.parser.Mapper;
import com.cc.ccdtdiagapp.utilities.upgrade.Group;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONObject;

/**
 * All methods are static and keep no fields of their own beyond TAG, so every call builds or
 * decodes from its arguments, preferences and AppConstant only.
 */
public class CCDTReqAndResUtility {
    private static final String TAG = "CCDTReqAndResUtility";


    /**
     * Returns an 18-byte session request: the ten-byte header (using the payload size and reserved
     * constants in place of a length field), then requester type, three tool version bytes, two
     * table version bytes, access level and a trailing reserved byte. Each int is cast to byte, so
     * only its low 8 bits reach the frame.
     */
    static byte[] sessionRequestSetValue(int TargetID, int SenderID,  int DataId, int setValueForSpecificBin) {

        byte setvalue_TargetID = (byte) TargetID;
        byte setvalue_Response = (byte) AppConstant.Session_Response;
        byte setvalue_reserved2 = (byte) AppConstant.Session_Reserved2;
        byte setvalue_SenderId = (byte) SenderID;
        byte setvalue_PayloadSize = (byte) AppConstant.Session_Payload_Size;
        byte setvalue_reserved = (byte) AppConstant.Session_Reserved;
        byte setvalue_requester_Type = (byte) AppConstant.Session_Requester_type;
        byte setvalue_toolmajor = (byte) AppConstant.Session_Tool_version_Major_index;
        byte setvalue_toolminor = (byte) AppConstant.Session_Tool_version_Minor_index;
        byte setvalue_toolmicro = (byte) AppConstant.Session_Tool_version_Micro_index;
        byte setvalue_TablemajirVersion = (byte) AppConstant.Session_Tool_table_version_Major_index;
        byte setvalue_Tableminorversion = (byte) AppConstant.Session_Tool_table_version_Minor_index;
        byte setvalue_AccessLevel = (byte) AppConstant.Session_Access_Level;
        byte setvalue_reserved_bottom = (byte) AppConstant.Session_reserved;

        // converted_DataID holds setValueForSpecificBin and goes into bytes 6 and 7, while DataId
        // goes into converted_address, which fills bytes 4 and 5.
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(setValueForSpecificBin);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId);
        byte[] ccdt_send_msg_SessionReq = {setvalue_TargetID, setvalue_Response, setvalue_reserved2, setvalue_SenderId, converted_address.get(0), converted_address.get(1), converted_DataID.get(0), converted_DataID.get(1),
                setvalue_PayloadSize, setvalue_reserved, setvalue_requester_Type, setvalue_toolmajor, setvalue_toolminor,
                setvalue_toolmicro, setvalue_TablemajirVersion, setvalue_Tableminorversion, setvalue_AccessLevel,
                setvalue_reserved_bottom};

        return ccdt_send_msg_SessionReq;
    }


    /**
     * Chooses the frame format from the SecurityVersion preference. Version 0 gives a 12-byte
     * frame ending with the two-byte seedValue; version 1 gives a 14-byte frame ending with the
     * first four bytes of the stored NewSeedKey, and seedValue is ignored. Any other version
     * returns null, so callers must handle a missing frame.
     */
    static byte[] createAccessLevelRequest(int TargetID,
                                            int SenderID,
                                                 int DataId,
                                                 int messageType, int seedValue, Context context) {
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId);


        if (PrefManager.getIntDefault("SecurityVersion", context) == 0) {

            ByteBuffer converted_seedvalue = AppUtility.IntegerToTwobyteArray(seedValue);

            byte[] seedpayload = new byte[]{
                    (byte) TargetID, (byte) AppConstant.AccessLevel_Response, (byte) AppConstant.AccessLevel_Reserved2,
                    (byte) SenderID, converted_address.get(0), converted_address.get(1), converted_DataID.get(0), converted_DataID.get(1),
                    (byte) AppConstant.AccessLevel_Payload_Size, (byte) AppConstant.AccessLevel_Reserved,
                    converted_seedvalue.get(0), converted_seedvalue.get(1)
            };
            return seedpayload;
        } else if (PrefManager.getIntDefault("SecurityVersion",context)==1) {

            // Indexes 0 to 3 are read directly, so the stored NewSeedKey must hold at least four
            // bytes or this throws ArrayIndexOutOfBoundsException.
            byte[] keyvalue2 = PrefManager.getByteArrDefaults("NewSeedKey",context);

            byte seedpayloadNew[] = new byte[]{

                    (byte) TargetID, (byte) AppConstant.AccessLevel_Response, (byte) AppConstant.AccessLevel_Reserved2,
                    (byte) SenderID,converted_address.get(0), converted_address.get(1), converted_DataID.get(0), converted_DataID.get(1),
                    (byte) AppConstant.NewAccessLevel_Payload_Size, (byte) AppConstant.AccessLevel_Reserved,
                    keyvalue2[0], keyvalue2[1], keyvalue2[2], keyvalue2[3]
            };
            return seedpayloadNew;


        }
        return null;
    }


    /**
     * Builds a 12-byte header followed by two bytes per group ID. The length field counts the ack
     * and encoding bytes plus the IDs: three IDs give groupIdSize 6, a length value of 8 and an
     * 18-byte result. Each ID is parsed from its toString, so a non-numeric entry throws
     * NumberFormatException.
     */
    @SuppressWarnings("unchecked")
    static byte[] createSubscribeRequest(int TargetID, int SenderID, int DataId,
                                                         int messageType,
                                                         int emcodingType, int ack_sensor, ArrayList<Object> group_id) {
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId);

        int groupIdSize = group_id.size() * 2;
        ByteBuffer subscribe_UnsubScribe_createData = ByteBuffer.allocate(12 + groupIdSize);
        ByteBuffer converted_msg_Length = AppUtility.IntegerToTwobyteArray(2 + groupIdSize);
        byte[] ccdt_send_msg_create = {(byte) TargetID, (byte) AppConstant.Subscribe_Response, (byte) AppConstant.Subscribe_Reserved, (byte) SenderID,
                converted_address.get(0), converted_address.get(1),
                converted_DataID.get(0), converted_DataID.get(1),
                converted_msg_Length.get(0), converted_msg_Length.get(1),
                (byte) ack_sensor, (byte) emcodingType};


        // Only a non-empty group_id list copies the header and IDs in; an empty list returns the
        // 12 freshly allocated bytes, which are all zero.
        if (group_id.size() > 0) {
            for (int index = 0; index < 12; index++) {
                subscribe_UnsubScribe_createData.put(ccdt_send_msg_create[index]);
            }
            for (int i = 0; i < group_id.size(); i++) {
                int datamessageid = Integer.parseInt(group_id.get(i).toString());
                ByteBuffer convertedgroupid = AppUtility.IntegerToTwobyteArray(datamessageid);
                // The buffer reserves exactly two bytes per ID, so each backing array written here
                // must be two bytes long or put throws BufferOverflowException.
                subscribe_UnsubScribe_createData.put(convertedgroupid.array());
            }
        }


        return subscribe_UnsubScribe_createData.array();
    }

    /**
     * Returns a 12-byte unsubscribe frame whose body is the two-byte SpecificBin after the payload
     * size and reserved bytes.
     */
    static byte[] createUnsubscribeRequest(int TargetID,
                                                           int SenderID, int DataId,
                                                           int messageType, int SpecificBin) {
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId);
        ByteBuffer converted_seedvalue = AppUtility.IntegerToTwobyteArray(SpecificBin);

        byte[] unsubscribepayload = new byte[]{(byte) TargetID, (byte) AppConstant.Unsubscribe_Response, (byte) AppConstant.Unsubscribe_Reserved2,
                (byte) SenderID, converted_address.get(0), converted_address.get(1), converted_DataID.get(0), converted_DataID.get(1),
                (byte) AppConstant.Unsubscribe_Payload_Size, (byte) AppConstant.Unsubscribe_Reserved, converted_seedvalue.get(0), converted_seedvalue.get(1)};

        return unsubscribepayload;
    }
    /**
     * Builds a write frame from matching positions in group_id and converted_PCANDatatList. Pairs
     * whose value is "NA" are dropped, and each remaining key is looked up in the subscribedata
     * section of CCDT_SubscribeData.json for its Register, Length and Type. The result is an
     * 8-byte header, a 4-byte data header and the encoded register/value body; if no key matches,
     * a zero-length array is returned.
     */
    static byte[] writeRequest(int TargetID, int SenderID, int DataId,
                                                             int numberOfRegs,
                                                             int emcodingType,
                                                             ArrayList<Object> group_id, ArrayList<Object> converted_PCANDatatList) {
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId);
        Vector writeValues = new Vector();
        Vector writeKeys = new Vector();
        if (!(writeValues).isEmpty()) {
            writeValues.clear();
            writeKeys.clear();
        }

        // The loop runs over group_id and reads converted_PCANDatatList at the same index, so the
        // value list must be at least as long as the key list or get throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < group_id.size(); i++) {
            String writeValue = converted_PCANDatatList.get(i).toString();
            if (!"NA".equals(writeValue)) {
                String writeKey;
                try {
                    writeKey = group_id.get(i).toString();
                    writeValues.add(writeValue);
                    writeKeys.add(writeKey);
                } catch (Exception e) {

                    FileWrite.Log(e.getMessage()+ FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception",CCDTDiagApp.getAppContext());

                }
            }
        }
        // paracount counts only the non-"NA" values, including any whose key is later not found in
        // the JSON, and is truncated to one byte.
        byte paracount = (byte) writeValues.size();
        // Unlike the other builders this header carries numberOfRegs in byte 6 and zero in byte 7
        // instead of a two-byte message type.
        byte[] ccdt_send_msg_WriteReq = {(byte) TargetID, 0, 0,
                        (byte) SenderID, converted_address.get(0), converted_address.get(1), (byte) numberOfRegs,
                0};
        Vector bindid = new Vector();
        Vector values = new Vector();
        Vector register = new Vector();
        Vector length = new Vector();
        Vector msgType = new Vector();

        ByteBuffer subscribe_UnsubScribe_createData = ByteBuffer.allocate(0);
        // lengths is indexed by position in writeValues, so a value whose key has no JSON entry
        // keeps a length of 0 and adds nothing to sum.
        int[] lengths = new int[writeValues.size()];
        int sum = 0;

        try {
            for (int i = 0; i < writeValues.size(); i++) {
                String paraid = writeKeys.get(i).toString().trim();
                String paravalue = writeValues.get(i).toString().trim();
                // The JSON file is loaded again for every value, and keys are matched ignoring
                // case against each entry name.
                JSONObject testjsonlen = AppUtility.LoadJsonFileDetails("CCDT_SubscribeData.json", "CCDT", "DataID", "subscribedata", CCDTDiagApp.getAppContext());
                Iterator<?> keys = testjsonlen.keys();
                while (keys.hasNext()) {
                    String datamessageid = keys.next().toString();
                    if (datamessageid.equalsIgnoreCase(paraid)) {
                        JSONObject tempjson = testjsonlen.getJSONObject(datamessageid);
                        values.add(paravalue);
                        bindid.add(datamessageid);
                        String reg = tempjson.getString("Register");
                        register.add(reg);
                        String len = tempjson.getString("Length");
                        length.add(len);
                        lengths[i] = Integer.parseInt(tempjson.getString("Length"));
                        String msg = tempjson.getString("Type");
                        msgType.add(msg);
                    }
                }
            }

        } catch (Exception e) {
            // An exception here stops the remaining lookups, but entries already collected in the
            // parallel vectors are still encoded below.
            Log.e("CCDT ::", "Exception in Write Window --> " + e);
        }

        for (int i = 0; i < lengths.length; i++) {
            sum = sum + lengths[i];
        }
        // Each parameter reserves two bytes for its register ID plus its Length bytes; values with
        // Length 2 and 4 give sum 6, paracount 2 and msg_length 10.
        int msg_length = sum + (paracount * 2);

        if (bindid.size() > 0) {
            subscribe_UnsubScribe_createData = ByteBuffer.allocate(msg_length);
            for (int i = 0; i < bindid.size(); i++) {
                String reg = register.get(i).toString();
                String len = length.get(i).toString();
                String value = values.get(i).toString();
                String typesOfData = msgType.get(i).toString();
                int intBindId = Integer.parseInt(reg);

                // A register of 0 or less writes no ID, so those two reserved bytes stay zero at
                // the end of the buffer instead of in this position.
                if (intBindId > 0) {
                    byte[] tempbind = AppUtility.IntegerToTwobyteArray(intBindId).array();
                    subscribe_UnsubScribe_createData.put(tempbind);
                }
                // A purely alphabetic value is sent as its UTF-8 bytes, one per letter; the three
                // Length branches do the same put, and the letter count has to fit in the space
                // that Length reserved.
                if (value.matches("^[A-Za-z]+$")) {
                    byte[] accessLevelval = value.getBytes(Charset.forName("UTF-8"));
                    int lenInt = Integer.parseInt(len);
                    if (lenInt == 1) {
                        subscribe_UnsubScribe_createData.put(accessLevelval);
                    } else if (lenInt == 2) {
                        subscribe_UnsubScribe_createData.put(accessLevelval);
                    }
                    else if (lenInt == 4) {
                        subscribe_UnsubScribe_createData.put(accessLevelval);
                    }
                } else {
                    // Any other value must parse as a long; text such as "1.5" throws
                    // NumberFormatException here, outside the try block, so it reaches the caller.
                    long intValue = Long.parseLong(value);
                    int lenInt = Integer.parseInt(len);
                    if (lenInt == 1) {
                        // Length 1 keeps the low 8 bits only: 300 becomes 44.
                        byte accessLevelval = (byte) intValue;
                        subscribe_UnsubScribe_createData.put(accessLevelval);
                    } else if (lenInt == 2) {

                        // Type "sint" is encoded with long2bytearray and anything else with
                        // LongToTwobyteArray; each whole backing array is written, so its size
                        // decides how many bytes go in.
                        if (typesOfData.equals("sint")) {

                            byte[] signed16bit = AppUtility.long2bytearray(intValue).array();
                            subscribe_UnsubScribe_createData.put(signed16bit);

                        } else {
                            ByteBuffer accessLevelval = AppUtility.LongToTwobyteArray(intValue);
                            subscribe_UnsubScribe_createData.put(accessLevelval.array());
                        }

                    } else if (lenInt == 4) {
                        byte[] accessLevelval = AppUtility.LongToFourByteArray(intValue);
                        subscribe_UnsubScribe_createData.put(accessLevelval);
                    }
                }
            }
            // The first data header byte is msg_length + 2 cast to one byte, for example 12 for
            // msg_length 10; totals above 255 keep only their low 8 bits.
            byte[] ccdt_send_msg_writereq_data = {(byte) (msg_length + 2), 0, (byte) paracount,
                    0};
            byte[] accessLevelDataMessage = subscribe_UnsubScribe_createData.array();

            // The final frame is the 8-byte header, the 4-byte data header and the msg_length
            // body, in that order.
            ByteBuffer allData = ByteBuffer.allocate(ccdt_send_msg_WriteReq.length + ccdt_send_msg_writereq_data.length + accessLevelDataMessage.length);
            allData.put(ccdt_send_msg_WriteReq);
            allData.put(ccdt_send_msg_writereq_data);
            allData.put(accessLevelDataMessage);

            return allData.array();
        } else {
            return subscribe_UnsubScribe_createData.array();
        }
    }

    /**
     * Sends FaultAttribute and a record count in a 12-byte frame. Attribute 6 takes the count from
     * AppUtility.remainingFaultCount(); otherwise the loop overwrites the count on each entry, so
     * the last entry of recordsPerPage wins ("10","20" gives 20), and an empty list falls back to
     * FaultCountForEachReq. Both body values are truncated to one byte.
     */
    static byte[] createFaultListRequest(int TargetID, int SenderID, int DataId,
                                                      int messageType,
                                                      int FaultAttribute, ArrayList<Object> recordsPerPage) {
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId);
        int length_value_faultslist = 0;

        if (6 == FaultAttribute) {
            length_value_faultslist = AppUtility.remainingFaultCount();
        } else {
            if (recordsPerPage.size() > 0) {
                for (int i = 0; i < recordsPerPage.size(); i++) {
                    String count = recordsPerPage.get(i).toString();
                    length_value_faultslist = Integer.parseInt(count);
                }
            } else {
                length_value_faultslist = AppConstant.FaultCountForEachReq;
            }
        }

        byte[] ccdt_send_msg_FaultsList = new byte[]{(byte) TargetID, (byte) AppConstant.Faultlist_Response, (byte) AppConstant.Faultlist_Reserved2,
                (byte) SenderID, converted_address.get(0), converted_address.get(1), converted_DataID.get(0), converted_DataID.get(1),
                (byte) AppConstant.Faultlist_Payload_Size, (byte) AppConstant.Faultlist_Reserved, (byte) FaultAttribute, (byte) length_value_faultslist};

        return ccdt_send_msg_FaultsList;
    }

    /**
     * Chooses the record count the same way as createFaultListRequest, but writes an explicit
     * two-byte length of 2 where that frame puts the payload size and reserved constants.
     */
    static byte[] createFaultSinceResetRequest(int TargetID, int SenderID, int DataId,
                                                            int messageType,
                                                            int FaultAttribute, ArrayList<Object> recordsPerPage) {
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId);
        ByteBuffer converted_msg_Length = AppUtility.IntegerToTwobyteArray(2);
        int length_value_faultslist = 0;

        if (6 == FaultAttribute) {

            length_value_faultslist = AppUtility.remainingFaultCount();

        } else {
            if (recordsPerPage.size() > 0) {
                for (int i = 0; i < recordsPerPage.size(); i++) {
                    String count = recordsPerPage.get(i).toString();
                    length_value_faultslist = Integer.parseInt(count);
                }
            } else {
                length_value_faultslist = AppConstant.FaultCountForEachReq;
            }
        }
        byte[] ccdt_send_msg_FaultsList_reset = {(byte) TargetID, (byte) AppConstant.Faultlist_Response, (byte) AppConstant.Faultlist_Reserved2,
                (byte) SenderID, converted_address.get(0), converted_address.get(1), converted_DataID.get(0), converted_DataID.get(1),
                converted_msg_Length.get(0), converted_msg_Length.get(1),
                (byte) FaultAttribute, (byte) length_value_faultslist};

        return ccdt_send_msg_FaultsList_reset;
    }

    /**
     * Returns a 12-byte frame whose length of 2 covers the FaultAttribute byte and the
     * FaultAttribute_Reserved byte.
     */
    static byte[] createFaultListAttribute(int TargetID, int SenderID, int DataId,
                                                        int messageType, int FaultAttribute) {
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId);
        ByteBuffer converted_msg_Length = AppUtility.IntegerToTwobyteArray(2);
        byte[] subscribepayload = new byte[]{(byte) TargetID, (byte) AppConstant.FaultAttribute_Response, (byte) AppConstant.FaultAttribute_Reserved2,
                (byte) SenderID, converted_address.get(0), converted_address.get(1), converted_DataID.get(0), converted_DataID.get(1),
                converted_msg_Length.get(0), converted_msg_Length.get(1),
                (byte) FaultAttribute, (byte) AppConstant.FaultAttribute_Reserved};
        return subscribepayload;
    }

    /**
     * Returns a 14-byte frame with zeros in bytes 1 and 2, a length of 4 and a body that is the
     * four-byte encoding of the constant 1.
     */
    static byte[] createFaultSnapshotListRequest(int TargetID, int SenderID, int DataId,
                                                              int messageType) {
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId);
        ByteBuffer converted_msg_Length = AppUtility.IntegerToTwobyteArray(4);
        final ByteBuffer subscribeData = AppUtility.IntegerToFourbyteArray(1);
        byte[] ccdt_send_msg_SnapshotList = new byte[]{(byte) TargetID, 0, 0,
                (byte) SenderID, converted_address.get(0), converted_address.get(1), converted_DataID.get(0), converted_DataID.get(1),
                converted_msg_Length.get(0), converted_msg_Length.get(1),
                subscribeData.get(0), subscribeData.get(1), subscribeData.get(2), subscribeData.get(3)};
        return ccdt_send_msg_SnapshotList;
    }

    /**
     * Returns a 12-byte frame with a length of 2, the page number truncated to one byte and a
     * fixed index count of 1.
     */
    static byte[] createFaultSnapshotRequest(int TargetID, int SenderID, int DataId,
                                                          int messageType, int faultindexpagenumber) {
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId);
        ByteBuffer converted_msg_Length = AppUtility.IntegerToTwobyteArray(2);
        int FaultIndexCount = 1;

        byte[] ccdt_send_msg_Snapshot = new byte[]{(byte) TargetID, 0, 0,
                (byte) SenderID, converted_address.get(0), converted_address.get(1), converted_DataID.get(0), converted_DataID.get(1),
                converted_msg_Length.get(0), converted_msg_Length.get(1),
                (byte) faultindexpagenumber, (byte) FaultIndexCount};
        return ccdt_send_msg_Snapshot;
    }


    /**
     * Initiate and cancel share one 10-byte frame with a zero length and no body; only DataId and
     * messageType tell them apart.
     */
    static byte[] upgradeInitiateOrCancelDownload(int TargetID, int SenderID, int DataId,
                                                               int messageType) {
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId);
        byte InitiateDownload = 0;

        byte[] ccdt_send_msg_Initiate = new byte[]{(byte) TargetID, InitiateDownload, 0,
                (byte) SenderID, converted_address.get(0), converted_address.get(1), converted_DataID.get(0), converted_DataID.get(1), 0,
                0};

        return ccdt_send_msg_Initiate;
    }



    /**
     * Builds the image header frame from the AppConstant image fields, addressing DataId + 1 as
     * the download frames also do. The frame is a 12-byte prefix ending with the image type, then
     * software version, vendor ID, image format, image size, start address and image CRC, and
     * finally the last two bytes of a CRC computed over the same fields with the image type in
     * front. The software version is expanded with threeByteConvertintoTwentyByte unless the rule
     * below applies.
     */
    static byte[] upgradeDownloadHeader(int TargetID, int SenderID, int DataId,
                                                     int messageType) {
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId + 1);
        ByteBuffer imageTypeB = AppUtility.IntegerToTwobyteArray(AppConstant.imagetype);
        byte[] bsize = AppUtility.bigIntToByteArray(AppConstant.imagesize);

        byte[] imageSoftwareVersionTemp = AppUtility.threeByteConvertintoTwentyByte(AppConstant.imagesoftwareversion);


        try {

            String val = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
            // A file name without a dot makes lastIndexOf return -1 and substring throw
            // StringIndexOutOfBoundsException, which is caught below, so the expanded version is
            // kept.
            String fileExt = val.substring(val.lastIndexOf("."));
            String upgradeState = PrefManager.getStringDefault("MCU_UPGRADE", CCDTDiagApp.getAppContext());

            // MCU images and bridge updates carry the software version unexpanded
            if (fileExt.equalsIgnoreCase(".mcu") || upgradeState.equals("BRIDGE_UPDATE_START")) {

                imageSoftwareVersionTemp = AppConstant.imagesoftwareversion;

            }

        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+ FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception",CCDTDiagApp.getAppContext());

        }


        int imageversionlen = imageSoftwareVersionTemp.length;
        int imagecrclen = AppConstant.imagecrc.length;
        int headercrclen = AppConstant.headercrc.length;
        // Only this buffer's capacity is used later, to derive bodyLength; the frame that is
        // returned is assembled separately in headerFrame.
        ByteBuffer imageHeader = ByteBuffer.allocate(imageTypeB.capacity() + imageSoftwareVersionTemp.length + AppConstant.vendoridSize
                + AppConstant.ImageformatSize + bsize.length + AppConstant.imagecrc.length + AppConstant.imagestartaddress.length);
        imageHeader.put(imageTypeB.array());

        //SoftwareVersion
        imageHeader.put(imageSoftwareVersionTemp);

        imageHeader.put(AppConstant.vendorid);
        imageHeader.put(AppConstant.imageformat);
        imageHeader.put(bsize);
        imageHeader.put(AppConstant.imagecrc);
        imageHeader.put(AppConstant.imagestartaddress);

        // bodyLength is 2 plus the header capacity and goes into a single byte, so sizes above 255
        // keep only their low 8 bits.
        int bodyLength = 2 + imageHeader.capacity();

        byte[] ccdt_send_msg_Initiate_imageheader = {(byte) TargetID, 0,
                0, (byte) SenderID, converted_address.get(0), converted_address.get(1),
                converted_DataID.get(0), converted_DataID.get(1), (byte) bodyLength, 0, imageTypeB.get(0), imageTypeB.get(1)};


        // Every put below must fit in this fixed sum; if one of the AppConstant arrays grows while
        // the sum stays the same, put throws BufferOverflowException.
        ByteBuffer headerFrame = ByteBuffer.allocate(imageversionlen + 14 + bsize.length + imagecrclen + 4 + headercrclen);
        headerFrame.put(ccdt_send_msg_Initiate_imageheader);

        headerFrame.put(imageSoftwareVersionTemp);

        headerFrame.put(AppConstant.vendorid);
        headerFrame.put(AppConstant.imageformat);
        headerFrame.put(bsize);
        headerFrame.put(AppConstant.imagestartaddress);

        headerFrame.put(AppConstant.imagecrc);


        // The CRC is computed over the image type and header fields without the ten-byte
        // addressing prefix, so changing the field order here changes the CRC the receiver checks.
        ByteBuffer headerCrcInput = ByteBuffer.allocate(imageversionlen + 4 + bsize.length + imagecrclen + 4);
        headerCrcInput.put(imageTypeB.array());

        headerCrcInput.put(imageSoftwareVersionTemp);

        headerCrcInput.put(AppConstant.vendorid);
        headerCrcInput.put(AppConstant.imageformat);
        headerCrcInput.put(bsize);
        headerCrcInput.put(AppConstant.imagestartaddress);

        headerCrcInput.put(AppConstant.imagecrc);
        byte[] headercrc = CRC.CalcCRC(headerCrcInput.array());

        // Only the last two bytes of the CRC result are appended as the frame trailer.
        headerFrame.put(AppUtility.copyLastTwoArrayOfRange(headercrc));


        return headerFrame.array();

    }


    /**
     * Wraps one image chunk in a 10-byte header whose length field is the chunk length. A null
     * chunk throws NullPointerException inside the try, which is logged, and the zero-length array
     * made at the start is returned.
     */
    static byte[] downloadImage(int TargetID, int SenderID, int DataId,
                                                         int messageType, byte[] payload_image_part1_byte) {

        byte[] ccdt_send_msg_downloadReq = new byte[0];

        try {

            ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
            ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId + 1);


            ByteBuffer converted_msg_Length = AppUtility.IntegerToTwobyteArray(payload_image_part1_byte.length);


            byte[] data = payload_image_part1_byte;

            byte[] frameHeader = {(byte) TargetID, 0, 0,
                    (byte) SenderID, converted_address.get(0), converted_address.get(1), converted_DataID.get(0), converted_DataID.get(1),
                    converted_msg_Length.get(0), converted_msg_Length.get(1)};


            ByteBuffer imageHeader = ByteBuffer.allocate(10 + data.length);
            imageHeader.put(frameHeader);
            imageHeader.put(data);

            ccdt_send_msg_downloadReq = new byte[10 + data.length];

            return imageHeader.array();

        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+ FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception",CCDTDiagApp.getAppContext());

            return ccdt_send_msg_downloadReq;
        }

    }

    /**
     * Marks the end of the download with a 10-byte frame, addressed to DataId + 1 like the other
     * download frames, with a zero length and no body.
     */
    static byte[] downloadImageCompleted(int TargetID, int SenderID, int DataId,
                                                          int messageType) {
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId + 1);

        byte[] ccdt_send_msg_downloadReq_completed = new byte[]{(byte) TargetID, 0, 0,
                (byte) SenderID, converted_address.get(0), converted_address.get(1), converted_DataID.get(0), converted_DataID.get(1), 0, 0};

        return ccdt_send_msg_downloadReq_completed;
    }

    /**
     * Decodes the subscribed values carried in the payload.
     */
    static String subscribeDecodedValue(ArrayList<Object> bindID, String messageType,
                                        byte[] payload,
                                        String dataIdResponse) {
        // Picks the value bytes by the first payload byte: 0x03 starts at offset 14, 0x69 at
        // offset 12, and both drop the last two bytes. Any other first byte leaves hexString null,
        // which is still passed to Mapper.CCDTValueDecoder_New with the bind IDs parsed as ints. A
        // null or empty bindID returns null.
        String hexString = null;
        if (bindID != null && bindID.size() > 0) {
            int[] b = new int[bindID.size()];
            byte responseBinId = payload[0];

            if (responseBinId == 0x03) {
                AppUtility.ByteArraytoHexString(payload);
                if (payload != null && payload.length > 14) {
                    // For a 20-byte payload starting with 0x03, bytes 14 to 17 are kept and become
                    // 8 hex characters with the spaces removed.
                    hexString = AppUtility.ByteArraytoHexString(Arrays.copyOfRange(payload, 14, payload.length - 2)).replace(" ", "");
                }
            } else if (responseBinId == 0x69) {
                if (payload != null && payload.length > 12) {
                    hexString = AppUtility.ByteArraytoHexString(Arrays.copyOfRange(payload, 12, payload.length - 2)).replace(" ", "");
                }
            }
            for (int j = 0; j < bindID.size(); j++) {
                b[j] = Integer.parseInt(bindID.get(j).toString());
            }

            return Mapper.CCDTValueDecoder_New(messageType, "CCDT", "DataID", dataIdResponse, hexString, b);
        }
        return null;
    }

    /**
     * Reads bytes 10, 11 and 12 as signed ints and joins them with dots, so 1, 2 and 3 give
     * "1.2.3"; bytes of 0x80 or more appear as negative numbers.
     */
    static String getDongleVersion(byte[] payloadPart2) {
        int major = payloadPart2[10];
        int minor = payloadPart2[11];
        int petch = payloadPart2[12];
        return major + "." + minor + "." + petch;
    }

    /**
     * Adds the signed bytes at 15 and 16 without shifting either, so 0x10 and 0x20 give 48.
     */
    static int getSeedKeys(byte[] payloadPart2) {
        int ByteValueL = payloadPart2[15];
        int ByteValueH = payloadPart2[16];
        int seedValue = ByteValueL + ByteValueH;

        return seedValue;
    }

    /**
     * Combines bytes 15, 16, 20 and 21 with Converter.ToInt32, passes the result through
     * AppUtility.SeedKeyGen and converts it to bytes; the payload needs at least 22 bytes.
     */
    static byte[] getFinalSeedKey(byte[] payloadPart2) {

        final long longValue = AppUtility.SeedKeyGen(Converter.ToInt32(payloadPart2[15], payloadPart2[16], payloadPart2[20], payloadPart2[21]));
        byte[] integerTo4ByteArray = Converter.longToByte(longValue);

        return integerTo4ByteArray;
    }

    /**
     * The fault count comes from the bytes between responseArrayLength and the last two, and is
     * capped at 16. Faults are two-byte values starting at offset 18 when FaultsIndex is 12 and at
     * 16 otherwise, so a count of 3 with index 12 reads bytes 18-19, 20-21 and 22-23. A fault that
     * would run past the payload is skipped, and any exception is logged and returns the faults
     * decoded so far.
     */
    static ArrayList<Integer> decodeActiveFaultsRes(byte[] payloadPart, byte FaultsIndex, byte responseArrayLength) {
        ArrayList<Integer> ActiveFaultsList = new ArrayList<>();

        try {
            final byte[] copyOfRange = Arrays.copyOfRange(payloadPart, responseArrayLength, payloadPart.length - 2);
            int FaultsCount = AppUtility.FourbyteArraytoInt(copyOfRange);

            if (FaultsCount > 16) {
                FaultsCount = 16;
            }
            if (FaultsCount > 0) {

                int rangeFrom = 0;
                if (FaultsIndex != 12) {

                    rangeFrom = 16;

                } else {

                    rangeFrom = 18;
                }

                for (int value = 0; value < FaultsCount; ++value) {
                    // The bounds check only skips adding; the loop still runs FaultsCount times,
                    // so a short payload yields fewer faults than the count.
                    if (payloadPart.length >= rangeFrom + 2) {
                        final byte[] range = Arrays.copyOfRange(payloadPart, rangeFrom, rangeFrom + 2);
                        int faultvalue = AppUtility.twoBytesToInt(range);
                        ActiveFaultsList.add(faultvalue);
                        rangeFrom = rangeFrom + 2;
                    }

                }

            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+ FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - decodeActiveFaultsRes",CCDTDiagApp.getAppContext());
        }

        return ActiveFaultsList;
    }

    /**
     * The entry count is read from byte 10. Each entry is a two-byte fault index followed by a
     * four-byte time, the first starting at offset 12, and two four-byte current-time values
     * follow the last entry. Fault indexes go into the "SnapShot_Time_Days" list and times into
     * "SnapShot_Time_Ms", each list ending with its current-time value: a count of 2 reads entries
     * at 12-17 and 18-23, then 24-27 and 28-31, giving three items per list.
     */
    static HashMap<String, ArrayList<Integer>> decodeFaultsSnapshotList(byte[] payloadPart) {
        HashMap<String, ArrayList<Integer>> faultsSnapShotList = new HashMap<>();

        // The count is a signed byte; 0, 1 or a negative value skips the loop, but the first entry
        // and the current times are still read.
        int faultListLength = payloadPart[10];

        ArrayList<Integer> snapShotTimeDaysArray = new ArrayList<>();
        ArrayList<Integer> snapShotTimeMsArray = new ArrayList<>();

        int responseArrayRangeFrom = 12;
        int responseArrayRangeTo = 14;

        //Get the values
        int Snapshot_Faultindex_Value = AppUtility.twoBytesToInt(Arrays.copyOfRange(payloadPart, responseArrayRangeFrom, responseArrayRangeTo));

        responseArrayRangeFrom = 14;

        responseArrayRangeTo = responseArrayRangeFrom + 4;

        int Snapshot_Time_Ms = AppUtility.FourbyteArraytoInt(Arrays.copyOfRange(payloadPart, responseArrayRangeFrom, responseArrayRangeTo));


        snapShotTimeDaysArray.add(Snapshot_Faultindex_Value);
        snapShotTimeMsArray.add(Snapshot_Time_Ms);

        for (int index = 1; index < faultListLength; index++) {


            //Get the Values
            responseArrayRangeFrom = responseArrayRangeTo;

            responseArrayRangeTo = responseArrayRangeFrom + 2;

            int Snapshot_Faultindex_Value1 = AppUtility.twoBytesToInt(Arrays.copyOfRange(payloadPart, responseArrayRangeFrom, responseArrayRangeTo));

            responseArrayRangeFrom = responseArrayRangeTo;

            responseArrayRangeTo = responseArrayRangeFrom + 4;

            int Snapshot_Time_Ms1 = AppUtility.FourbyteArraytoInt(Arrays.copyOfRange(payloadPart, responseArrayRangeFrom, responseArrayRangeTo));

            snapShotTimeDaysArray.add(Snapshot_Faultindex_Value1);
            snapShotTimeMsArray.add(Snapshot_Time_Ms1);


        }


        // Arrays.copyOfRange pads with zeros when a range runs past the end, so a short payload
        // yields zero values here rather than an exception, as long as the start offset is still
        // inside the array.
        responseArrayRangeFrom = responseArrayRangeTo;

        responseArrayRangeTo = responseArrayRangeFrom + 4;

        int SnapShot_CurrentTimeDays1 = AppUtility.FourbyteArraytoInt(Arrays.copyOfRange(payloadPart, responseArrayRangeFrom, responseArrayRangeTo));

        responseArrayRangeFrom = responseArrayRangeTo;

        responseArrayRangeTo = responseArrayRangeFrom + 4;

        int SnapShot_CurrentTimeMs1 = AppUtility.FourbyteArraytoInt(Arrays.copyOfRange(payloadPart, responseArrayRangeFrom, responseArrayRangeTo));

        snapShotTimeDaysArray.add(SnapShot_CurrentTimeDays1);
        snapShotTimeMsArray.add(SnapShot_CurrentTimeMs1);

        faultsSnapShotList.put("SnapShot_Time_Days", snapShotTimeDaysArray);
        faultsSnapShotList.put("SnapShot_Time_Ms", snapShotTimeMsArray);

        return faultsSnapShotList;
    }

    /**
     * Parses the JSON string, takes its "Parameters" object and maps each parameter name to its
     * "Display" string. The Gson value is turned back into text and parsed again with org.json to
     * walk its dynamic keys. A missing "Parameters" key, a non-object root or a missing "Display"
     * throws, is logged, and returns whatever entries were added before the failure.
     */
    static HashMap<String, String> decodeGraphParams(String SubscribeData) {

        HashMap<String, String> hmGraphParams = new HashMap<>();

        Gson gson = new Gson();
        JsonElement jsonElement;
        if (SubscribeData != null && SubscribeData != "") {
            try {
                jsonElement = gson.fromJson(SubscribeData, JsonElement.class);
                if (jsonElement != null && !jsonElement.isJsonNull()) {
                    final JsonObject jsonObject = jsonElement.getAsJsonObject();
                    if (jsonObject != null && !jsonObject.isJsonNull()) {
                        final String parameters = jsonObject.get("Parameters").toString();
                        JSONObject myjson = new JSONObject(parameters);

                        Iterator dynamickeys = myjson.keys();
                        while (dynamickeys.hasNext()) {
                            String paraName = (String) dynamickeys.next();
                            JSONObject jsonobj2 = myjson.getJSONObject(paraName);
                            String datavalue = jsonobj2.getString("Display");
                            hmGraphParams.put(paraName, datavalue);
                        }
                    }
                }
            } catch (Exception e) {
                FileWrite.Log(e.getMessage()+ FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception",CCDTDiagApp.getAppContext());

            }
        }


        return hmGraphParams;
    }


    /**
     * Returns the packets of all groups parsed from the selected upgrade file.
     */

    public static byte[] getPacketsForMotOrHex() {

        // Clears the groups held by the shared AppConstant.ccdtPacket before parsing, so packets
        // from an earlier file are not sent again. Every packet of every group is appended in
        // order; if parsing returns false the result is empty, and on an exception it holds the
        // bytes written so far.
        String getFileNameForUpdate = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {


            if (AppConstant.ccdtPacket.Groups.size() > 0) {
                AppConstant.ccdtPacket.Groups.clear();
            }
            if (AppConstant.ccdtPacket.ParseFileFromDownload(getFileNameForUpdate)) {

                for (Group itm :
                        AppConstant.ccdtPacket.Groups) {
                    int count = itm.PacketCount();
                    for (int packetIndex = 0; packetIndex < count; packetIndex++) {
                        byte[] bytes = itm.GetPacket(packetIndex);
                        data.write(bytes, 0, bytes.length);
                    }
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+ FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception",CCDTDiagApp.getAppContext());

        }

        return data.toByteArray();
    }

    /**
     * Uses the subscribe response and reserved bytes with a fixed length of 2, but its body puts
     * FaultAttribute first and emcodingType2 second, the reverse of the ack/encoding order in
     * createSubscribeRequest.
     */
    static byte[] createOtherRequests(int TargetID, int SenderID, int DataId,
                                                       int messageType, int emcodingType2, int FaultAttribute) {
        ByteBuffer converted_DataID = AppUtility.IntegerToTwobyteArray(messageType);
        ByteBuffer converted_address = AppUtility.IntegerToTwobyteArray(DataId);
        ByteBuffer converted_msg_Length = AppUtility.IntegerToTwobyteArray(2);
        byte[] ccdt_send_msg_data = {(byte) TargetID, (byte) AppConstant.Subscribe_Response, (byte) AppConstant.Subscribe_Reserved,
                (byte) SenderID, converted_address.get(0), converted_address.get(1),
                converted_DataID.get(0), converted_DataID.get(1),
                converted_msg_Length.get(0), converted_msg_Length.get(1),
                (byte) FaultAttribute, (byte) emcodingType2};
        return ccdt_send_msg_data;
    }


}
