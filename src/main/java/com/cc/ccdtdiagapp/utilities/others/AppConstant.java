/*
 * Gathers shared values: section and tab titles, folder paths and log size limits, protocol
 * command ids and response codes, request header defaults, firmware version strings per vehicle
 * type, upgrade image header bytes and state, and the vehicle type codes and flags. Every field is
 * static and many are not final, so CARTYPE, vehicleTag, the sequence counters and the image
 * arrays act as process-wide state that other classes write and read. Nothing here checks that a
 * write agrees with the other fields.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.util.SparseArray;

import com.cc.ccdtdiagapp.utilities.upgrade.C13Parser;
import com.cc.ccdtdiagapp.utilities.upgrade.CCDTPackets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class AppConstant {

    public static final String vcmHome = "VCM";
    public static final String bmsHome = "BMS";
    public static final String mcuHome = "MCU";
    public static final String carHome = "Car";
    public static final String faultHome = "Fault";
    public static final String settingsHome = "Settings";
    public static final String[] homemenu = {"vehicle","battery","motor"};
    public static final String graph = "Graph";
    /**
     * Each path starts and ends with '/' so it can be appended to a base directory;
     * Internal_Folder_Name lists the same folders without slashes, apart from graph/snapshots.
     */
    public static final String Graph_File_Path = "/graph/log/";
    public static final String Graph_SnapShot_File_Path = "/graph/snapshots/";
    public static final String Subscribe_Log_Files_Path = "/subscribe/";
    public static final String Upgrade_Log_Files_Path = "/upgrade/";
    public static final String FAULTS_FOLDER = "/faultData/";
    public static final String writeConfig = "WriteConfig";
    public static final String customConfig = "CustomConfig";
    public static final String upgradeHome = "UpgradeHome";
    public static final String Upgrade_Files_From_Download = "/bin/download/";

    public static final String[] Internal_Folder_Name = {"bin/download", "graph/log", "subscribe", "upgrade", "faultData"};

    /**
     * The limits are doubles in megabytes, so a size counted in bytes must be divided by the
     * megabyte unit before it is compared, and the fraction is kept.
     */
    public static final double Log_File_Size_In_MB = 4.0;
    public static final double Log_Folder_Size_In_MB = 100.0;
    //Faults
    public static final String[] faultTitles = {"Active", "List All", "List Reset", "Snap Shot"};
    /**
     * The index of a title is its position here, so inserting an entry shifts the index of every
     * later title.
     */
    public static final String[] bmsTitles = {"Details", "About", "Usage"};
    public static final String[] vcmTitles = {"Details", "About", "SignalsInput", "SignalsOutput"};
    public static final String[] mcuTitles = {"Details", "About"};
    public static final String[] carTitles = {"Details", "About", "Active Config", "Usage", "Factory Config"};
    public static final String[] settingsTitles = {"CCDT Settings", "High Speed Enable", "Car Time", "Finalize Settings", "DU Reset"};
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";


    /**
     * Ids 1 to 11 run without a gap, but numbers repeat across groups: UPDATE_EVENT_COMMAND_ID and
     * SUBSCRIBE_PERIODICITY_ID are both 105, and UPGRADE_START_COMMAND_ID (20) equals SEED3, so a
     * bare number can't be mapped back to one name.
     */
    public static final int SESSION_COMMAND_ID = 1;
    public static final int ACCESSLEVEL_COMMAND_ID = 2;
    public static final int SUBSCRIBE_COMMAND_ID = 3;
    public static final int UNSUBSCRIBE_COMMAND_ID = 4;
    public static final int HEARTBEAT_COMMAND_ID = 5;
    public static final int FAULTLIST_ALL_COMMAND_ID = 6;
    public static final int FAULTLIST_SINCE_RESET_COMMAND_ID = 7;
    public static final int FAULT_ATTRIBUTE_COMMAND_ID = 8;
    public static final int FAULT_SNAPSHOT_LIST_COMMAND_ID = 9;
    public static final int WRITE_REQUEST_COMMAND_ID = 10;
    public static final int FAULT_SNAPSHOT_COMMAND_ID = 11;
    public static final int UPDATE_EVENT_COMMAND_ID = 105;
    public static final int SUBSCRIBE_PERIODICITY_ID = 105;
    public static final int OTHER_REQUEST_COMMAND_ID = 27;
    public static final int CAR_STATUS_COMMAND_ID = 106;

    /**
     * These are dotted triples except LIGBMSVERSION and LIGN2BMSVERSION, which have no dots, so
     * code that splits on '.' gets a single part for those two.
     */
    public static final String BASVCMVERSION = "1.4.4";
    public static final String BASBMSVERSION = "2.14.2";
    public static final String BASMCUVERSION = "8.0.3";
    public static final String CRULIVCMVERSION = "1.1.3";
    public static final String CRULIBMSVERSION = "1.2.2";
    public static final String CRULIMCUVERSION = "7.5.1";
    public static final String CRUFLAVCMVERSION = "2.0.1";
    public static final String CRUFLAMCUVERSION = "7.5.1";
    public static final String FLAVCMVERSION = "2.2.1";
    public static final String FLAMCUVERSION = "8.0.3";
    public static final String LIGVCMVERSION = "6.4.3";
    public static final String LIGBMSVERSION = "306";
    public static final String LIGMCUVERSION = "8.0.3";
    public static final String LIGN2VCMVERSION = "6.4.3";
    public static final String LIGN2BMSVERSION = "506";
    public static final String LIGN2MCUVERSION = "8.0.3";
    public static final String DONGLEDETACHVERSION = "1.2.0";
    public static final int DongleMajorverion = 10;
    public static final int DongleMinorverion = 11;
    public static final int DongleMicroverion = 12;
    public static final String VCM_FOR_MAX_REVERSE_SPEED_EXISTS = "3.1.0";
    /**
     * Seventeen is the length of a MAC address written as six two-digit hex octets with five
     * separators: 12 + 5 = 17 characters.
     */
    public static final int DongleMacAddressLength = 17;

    public static final String VANGUARDVCMVERSION = "6.4.3";
    public static final String VANGUARDBMSVERSION ="2.14.2";
    public static final String VANGUARDMCUVERSION = "8.0.3";
    public static final String CBRIGGSVCMVERSION ="6.4.3";
    public static final String CBRIGGSBMSVERSION = "2.14.2";
    public static final String CBRIGGSMCUVERSION ="8.0.3";

    public static final String CBRIGGSVCMVERSION_PMY26 ="6.4.3";
    public static final String CBRIGGSBMSVERSION_PMY26 = "2.14.2";
    public static final String CBRIGGSMCUVERSION_PMY26 ="8.0.3";

    public static final String LIUTIL7000WhBMSVERSION = "2.14.2";
    public static final String LIUTIL7000WhVCMVERSION = "2.1.0";
    public static final String LIUTIL7000WhMCUVERSION = "8.0.1";

    public static final String PASSKEY = "1210";
    public static final String LATESTDONGLEVERSION = "1.8.16";
    public static final int TotalFaultList = 161;
    public static final int TotalFaultCount = 60;

    /**
     * RESPONSE_OK is written in hex but equals 1. The codes are not contiguous, and
     * REQUEST_RETRY_COUNT (3) sits among them although it is a count, not a code.
     */
    public static final int DIAGNOSTIC_SESSION_NOT_WORKING_OR_CAR_NOT_CONNECTED = 5;
    public static final int RESPONSE_OK = 0x01;
    public static final int INVALID_SESSION_RESPONSE = 7;
    public static final int INCORRECT_SESSION_RESPONSE = 8;
    public static final int INCORRECT_MESSAGE_SEQUENCE = 10;
    public static final int INVALID_PARAMETER_COUNT = 11;
    public static final int INCORRECT_COMMAND_ID = 12;
    public static final int DONGLE_HAS_IMAGE_COPY = 28;
    public static final int REQUEST_RETRY_COUNT = 3;
    public static final int ECU_UPGRADE_PROGRESS_PERCENTAGE = 36;
    public static final int REQUESTED_VERSION_EXISTS = 25;
    public static final int HIGHER_VERSION_ALREADY_AVAILABLE = 26;
    public static final int IMAGE_UPGRADE_IN_PROGRESS = 14;
    public static final int ECU_UPGRADE_IN_PROGRESS = 17;
    public static final int SEED1 = 15;
    public static final int SEED2 = 16;
    public static final int SEED3 = 20;
    public static final int SEED4 = 21;
    public static final int UPGRADE_TERMINATED = 35;
    public static final int UPGRADE_TERMINATED_INCOMPATIBLE_VERSION = 37;
    public static final int GENERIC_STATUS = 42;
    public static final int RETRY_STATUS = 43;
    /**
     * The upgrade ids 20 to 23 are consecutive and cancel is 25; no constant here uses 24, and 25
     * is also REQUESTED_VERSION_EXISTS.
     */
    public static final int UPGRADE_START_COMMAND_ID = 20;
    public static final int UPGRADE_HEADER_COMMAND_ID = 21;
    public static final int UPGRADE_DOWNLOAD_COMMAND_ID = 22;
    public static final int UPGRADE_COMPLETE_COMMAND_ID = 23;
    public static final int UPGRADE_CANCEL_COMMAND_ID = 25;

    public static final int FaultSnapshot_Payloadsize = 4;
    public static final int FaultSnapshot_Reserved = 1;
    public static final int FaultSnapshotLog_Payloadsize = 2;

    /**
     * These header defaults are not final, so a change made at runtime applies to every later
     * request that reads them; fields declared without an initialiser, such as Session_Reserved,
     * start at 0.
     */
    public static int Session_Requester_type = 1;
    public static int Session_Access_Level = 3;
    public static int Session_Payload_Size = 8;
    public static int Session_Reserved, Session_Reserved2, Session_Response;
    /**
     * Responses start at 0 and requests at 1, and being static the counters keep their values for
     * the whole process until some class resets them.
     */
    public static int Response_Major_Seq = 0;
    public static int Response_Minor_Seq = 0;
    public static int Request_Major_Seq = 1;
    public static int Faultlist_Payload_Size = 2;
    public static int Subscribe_Reserved, Subscribe_Response;
    public static int Faultlist_Reserved, Faultlist_Reserved2, Faultlist_Response;
    public static int FaultAttribute_Reserved, FaultAttribute_Reserved2, FaultAttribute_Response;
    public static int Unsubscribe_Payload_Size = 2;
    public static int Unsubscribe_Reserved, Unsubscribe_Reserved2, Unsubscribe_Response;
    /**
     * Has the same value as UNSUBSCRIBE_COMMAND_ID.
     */
    public static int Unsubscribe_message_ID = 0x04;
    public static int AccessLevel_Payload_Size = 2;
    public static int NewAccessLevel_Payload_Size = 4;
    public static int AccessLevel_Session_ID = 0x01;
    public static int AccessLevel_Reserved, AccessLevel_Reserved2, AccessLevel_Response;
    /**
     * If the 161-entry fault list is fetched 30 at a time, it takes 6 requests: five of 30 and a
     * last one of 11.
     */
    public static final int FaultCountForEachReq = 30;
    public static final int ActiveFaultID = 274;
    public static final int TotalActiveFaultID = 16;
    public static final int TotalSnapshotList = 16;


    public static final String FIXED_CRC_DONGLEVERSION = "1.5.1";
    /**
     * The image arrays are allocated once and start zeroed; being shared and mutable, their
     * contents carry over from one upgrade to the next until overwritten. imagecrc and headercrc
     * are two bytes wide, the width of a CRC-16 such as CRC.GenCRC16 returns, and
     * totalUpgradeImage and ccdtPacket are null until assigned.
     */
    public static byte[] imagesoftwareversion = new byte[3];
    public static byte vendorid = 0x01;
    public static byte imageformat = 0x01;
    public static byte imagetype = 0x01;
    public static byte[] imagecrc = new byte[2];
    public static byte[] headercrc = new byte[2];
    public static byte[] imagestartaddress = {0x00, 0x00, 0x00, 0x00};
    public static byte[][] totalUpgradeImage;
    public static CCDTPackets ccdtPacket;
    public static int imagesize;

    public static int vendoridSize = 1;
    public static int ImageformatSize = 1;
    /**
     * The map is keyed by int and starts empty; MCUFilecount starts at -1, below any real count.
     */
    public static SparseArray<C13Parser.C13FileStruct> mcuSelectedFiles = new SparseArray<>();
    public static final String[] FileExtensions = {".bin", ".mot"};
    public static int MCUFilecount = -1;
    public static int packetnumber = 0;
    public static final String sUpgradeCompletedMessage = "Packet transfer Completed waiting for completion status";
    /**
     * The counts, types, sizes and start addresses for the OS and VCL files all start at zero, and
     * the sizes and addresses are four-byte arrays.
     */
    public static byte fileCount = 0x00;
    public static byte osFileType = 0x00;
    public static byte vclFileType = 0x00;
    public static byte[] osFileSize = {0x00, 0x00, 0x00, 0x00};
    public static byte[] vclFileSize = {0x00, 0x00, 0x00, 0x00};
    public static byte[] osStartAddress = {0x00, 0x00, 0x00, 0x00};
    public static byte[] vclStartAddress = {0x00, 0x00, 0x00, 0x00};

    //total toast time
    public static final int TOAST_VERY_SHORT = 50;

    public static boolean isUpgradeProcessStarted = false;
    public static boolean VCM_STATUS_ON = true;
    public static int VCM_ONLINE = 0;
    public static int VCM_OFFLINE = 2;
    public static int Session_Tool_version_Major_index, Session_Tool_version_Minor_index, Session_Tool_version_Micro_index;
    public static int Session_Tool_table_version_Major_index, Session_Tool_table_version_Minor_index, Session_reserved;

    /**
     * Inserting a constant before others changes their ordinal() values, which matters wherever
     * ordinals are stored or compared.
     */
    public enum UPGRADE_STATE {
        NONE,
        INITIATED,
        RECEIVED_HEADER_RESPONSE,
        DOWNLOAD_IMAGE_STATUS,
        ECU_PROGRESS,
        UPGRADE_COMPLETE_RESPONSE,
        NACK_RESPONSE,
        FILE_CORRUPTED,
        RESPONSE_FAIL,
        CANCELLED,
        GET_VERSION_DETAILS,
    }

    public enum CANCEL_STATE {
        NONE,
        REQUESTED,
        WAITING_FOR_RESPONSE,
        CANCELLED,
        REJECTED,
    }

    /**
     * Both states start at NONE and are static fields, so any class can move them to any value
     * with no transition check. The cancel state is volatile: a service thread waits on it.
     */
    public static UPGRADE_STATE upgradeStatus = UPGRADE_STATE.NONE;
    public static volatile CANCEL_STATE isCancelRequested = CANCEL_STATE.NONE;

    /**
     * final only stops the reference from being replaced: the map starts empty, entries can still
     * be added or removed, and HashMap has no synchronisation of its own.
     */
    public static final HashMap<String, ArrayList<Object>> hmParameterID = new HashMap<>();

    // TimeZones
    public static final HashMap<String, Vector> carTimeZones = new HashMap<>();
    /**
     * 4294967296 is 2^32, one past the largest unsigned 32-bit value, so it needs a long; as an
     * int literal it would not compile.
     */
    public static long HIGHSPEEDMAXVALUE = 4294967296L;
    public static boolean isPrevOnePeriodicReq = false;

    /**
     * Index 0 of each array is the placeholder "  --  ", so real choices start at index 1.
     */
    public static String[] lockHighSpeed_str = {"  --  ", "Disable"};
    public static String[] speedCodeSpinner_str = {"  --  ", "20 MPH", "25MPH"};
    public static String[] speedCodeSpinner_str_20MPH = {"  --  ", "20 MPH"};
    public static String[] speedCodeSpinner_str_25MPH = {"  --  ", "25 MPH"};
    public static int PERIODICITY = 1;
    public static int SAVENVMDELAY = 40000; //40 sec

    public static String[] OfflineFaultLogList;
    public static String EnggFile_Tag = "ENG-";
    public static boolean engg_files_need_to_be_cleared = false;


    /**
     * CARTYPE starts as LionGolf and vehicleTag starts as LionGolf_Tag, so both defaults come from
     * the LionGolf pair.
     */
    public static String LionGolf = "LiG";
    public static String LionGolfN2 = "LiGN2";
    public static String Tabasco = "Vanguard";
    public static String FLAGolf = "FLA";
    public static String CRU_Li = "CRU-Li";
    public static String CRU_LA = "CRU-LA";
    public static String BAS_GL = "BAS-GL";
    public static String Consumer_Briggs = "Consumer-Briggs";
    public static String LiUtil7000Wh = "Utility Lithium";
    public static String Consumer_Briggs_LSV = "Consumer-Briggs LSV-Lifted";
    public static String Consumer_Briggs_Non_LSV = "Consumer-Briggs LSV-Non-Lifted";

    public static String Consumer_pre_my_26 = "Consumer-Pre-My-26";
    public static String LionGolfN2_Tag = "_LI_LG_Gen2_";
    public static String LionGolf_Tag = "_LI_LG_Gen1_";
    public static String LiUtil7000Wh_Tag = "_LI_UTILITY_7000Wh";
    public static String CRU_LI_Tag = "_CRU_LI_";
    public static String CRU_LA_Tag = "_CRU_LA";
    public static String BAS_Tag = "_LTGL_";
    public static String Consumer_Briggs_Tag = "_CB_";
    public static String FLAGolf_Tag = "_FLA_";

    /**
     * Static fields initialise in source order, so LionGolf_Tag must stay declared above this
     * line; if it were moved below, this unqualified reference would not compile.
     */
    public static String vehicleTag = LionGolf_Tag;

    public static String Tabasco_Tag = "_LI_Vanguard_";

    /**
     * The LSVNL pair {GH, GK} and the LSVL pair {GJ, GL} together make up LSVVariants, and all
     * four codes appear in vanguardConsumerVT.
     */
    public static String[] vanguardConsumerVT = {"FP", "FR", "FS", "FT", "FV", "DK", "DL", "DM", "GH", "GK", "GJ", "GL"};
    public static String[] vanguardGolfVT = {"ZT", "ZU"};
    public static String[] vanguardConsumerLSVNL = {"GH", "GK"};
    public static String[] vanguardConsumerLSVL = {"GJ", "GL"};

    public static String[] LSVVariants = {"GH", "GK", "GJ", "GL"};

    /**
     * These flags all start false, and this class never changes them itself.
     */
    public static boolean isNonLiftedVanguardConsumer = false;
    public static boolean isLSVVariant = false;
    public static boolean isLiftedVanguardConsumer = false;

    public static boolean isSharePageOpened = false;
    public static boolean isCafeExpress = false;
    public static boolean isAPBEnabled = false;
    public static boolean isCartypeEnabled = false;
    public static boolean isConsumerPreMy26 = false;
    /**
     * These are mutable ArrayLists, so contains() can test a code; liftedVanguardConsumerVT holds
     * GJ and GL from the LSVL pair but not GH or GK.
     */
    public static ArrayList<String> liftedVanguardConsumerVT = new ArrayList<>(Arrays.asList("FP", "FT", "DM", "GJ", "GL"));
    public static ArrayList<String> liftedLGGen2VT = new ArrayList<>(Arrays.asList("DM"));
    public static ArrayList<String> liftedFLAVT = new ArrayList<>(Arrays.asList("DV", "DX"));
    public static boolean isStaleVersionWarningPopUpShowed = false;
    /**
     * These are counts of days and hours, not milliseconds: 12 hours is 43,200,000 ms, while 30
     * days is 2,592,000,000 ms, which exceeds the int range and needs long arithmetic.
     */
    public static int STALENESS_DAYS = 30;
    public static int DISABLE_WARNING_FOR_HOURS = 12;
    public static boolean versonCheckPopUpShowed = false;
    public static boolean isInvalidEssPopUpShowed = false;

    /**
     * By the same source-order rule, LionGolf is declared above, so CARTYPE starts with that
     * value.
     */
    public static String CARTYPE = LionGolf;
    public static int dongleHwVersion = 0;

    public static String DongleUpdate_Tag = "Ccdt-dongle";

    public static String DiagAppVersion;
}
