/*
 * Writes text into log files under the app's graph/log folder and removes old ones. Log appends
 * through a shared BufferedWriter; it opens a file on first use and rolls to a new one whenever
 * the running UTF-8 byte count reaches MaxLogSize. CreateNewFile names each file by the current
 * time. Delete parses those names back into dates with the same pattern and removes files older
 * than MaxDaysLogPersist days. The folder is the one prepareHashMapForOfflineGraphViewData reads
 * from.
 */
package com.cc.ccdtdiagapp.ui.graph;

import android.annotation.SuppressLint;
import android.util.Log;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GraphLogger {
    /**
     * Shared by Log and CreateNewFile; _fileSize counts the UTF-8 bytes written to the current
     * file.
     */
    private BufferedWriter _writer = null;
    private long _fileSize = 0;

    /**
     * Used both to name new files and to parse names in Delete, so changing it makes Delete fail
     * on files named with the old pattern.
     */
    private final String DATE_TIME_STAMP = "yyyy_MM_dd_HH_mm_ss_SSS";

    /**
     * 4 * 1024 * 1024 = 4194304 bytes.
     */
    public int MaxLogSize = 4 * 1024 * 1024; //4MB
    public int MaxDaysLogPersist = 4; // 4 Days

    //Writes the log string into log file
    public boolean Log(String log) {
        try {
            // The size is added before the check, so the string that crosses the limit goes into a
            // fresh file. With 4194000 bytes written, a 400-byte string gives 4194400 ≥ 4194304,
            // so a new file opens and the count restarts at 400.
            int length = log.getBytes("UTF-8").length;
            _fileSize += length;

            // A null writer also triggers creation, so the first call opens a file.
            if (_writer == null || _fileSize >= MaxLogSize) {
                CreateNewFile();
                _fileSize = length;
            }

            if (_writer != null) {
                _writer.write(log);
                // Flushing after every write puts each string on disk before the call returns.
                _writer.flush();
            }
            return true;
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - Log - GraphLogger", CCDTDiagApp.getAppContext());
            return false;
        }
    }

    //Creates the new log file
    public void CreateNewFile() {
        try {
            if (_writer != null) {
                _writer.flush();
                _writer.close();
                _writer = null;
            }

            // Names follow yyyy_MM_dd_HH_mm_ss_SSS.log. FileWriter does not create the graph/log
            // folder; if it is absent, the catch logs the error and _writer stays null.
            String filePath = "/graph/log/" + _getCurrentTimeStamp() + ".log";
            _writer = new BufferedWriter(
                    new FileWriter(new File(CCDTDiagApp.getAppContext().getFilesDir(), filePath)));
        } catch (Exception e) {
            Log.e("CCDT:", "Graph Log folder ---> " + e);
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - CreateNewFile - GraphLogger", CCDTDiagApp.getAppContext());
        }
    }

    //Deletes the log files older than MaxDaysLogPersist days
    public void Delete() {
        try {
            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".log");
                }
            };

            String logFolderPath = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/log/").toString();
            // listFiles returns null when the folder is missing; the loop then throws
            // NullPointerException, which the catch logs.
            File files[] = new File(logFolderPath).listFiles(filter);
            Date fileDate = null;
            Date daysBeforeDate = _getMaxLogsPersistDate();

            for (File file : files) {

                if (file.isFile()) {
                    // A name that does not match the pattern throws ParseException into the outer
                    // catch, so the files after it are not checked in this call.
                    fileDate = _convertStringToDate(file.getName().replace(".log", ""));
                    if (fileDate != null) {
                        // Only files whose name time is strictly before the cutoff are deleted.
                        if (fileDate.before(daysBeforeDate)) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - Delete - GraphLogger", CCDTDiagApp.getAppContext());

        }
    }

    private String _getCurrentTimeStamp() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_STAMP);
        Date now = new Date();
        return dateFormat.format(now);
    }

    private Date _convertStringToDate(String dateInString) throws ParseException {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_STAMP);
        return formatter.parse(dateInString);
    }

    private Date _getMaxLogsPersistDate() {
        Calendar pastDate = Calendar.getInstance();
        // With MaxDaysLogPersist 4, the cutoff is the current time of day, four days back.
        int daysBefore = MaxDaysLogPersist * -1;  // Number of days to subtract
        pastDate.add(Calendar.DAY_OF_MONTH, daysBefore);
        return pastDate.getTime();
    }
}
