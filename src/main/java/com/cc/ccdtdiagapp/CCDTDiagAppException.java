/*
 * Serves both as an exception type and as a shared logger for app errors. The first
 * getCCDTDiagAppExceptionManager call builds a log file path from the current minute under
 * Download/CCDT/Log/AppLog on external storage, creating the folders. appendLog then writes the
 * latest message and cause to logcat. When logging is enabled in PrefManager, it also appends them
 * as one line to that file.
 */
package com.cc.ccdtdiagapp;

import android.os.Environment;
import android.util.Log;

import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CCDTDiagAppException extends Exception {
    private final String DATE_TIME_STAMP = "yyyy_MM_dd_HH_mm_ss_SSS";
    String mMessage;
    Throwable mCause;

    private static CCDTDiagAppException mCCDTDiagAppException = null;
    String absolutePath;

    private CCDTDiagAppException() {
    }

    private CCDTDiagAppException(String message, Throwable cause) {
        // super receives only the first message and cause. Later calls update mMessage and mCause,
        // which appendLog reads, but getMessage and getCause keep returning the first values.
        super(message, cause);
        mMessage = message;
        mCause = cause;
        createAppLogFile();
    }

    /**
     * Only the first call builds an instance. Later calls return that same object, and so the
     * same log file, with their own message and cause.
     */
    public static CCDTDiagAppException getCCDTDiagAppExceptionManager(String message,
                                                                      Throwable cause) {
        if (null == mCCDTDiagAppException) {
            mCCDTDiagAppException = new CCDTDiagAppException(message, cause);
        } else {
            mCCDTDiagAppException.mMessage = message;
            mCCDTDiagAppException.mCause = cause;
        }
        return mCCDTDiagAppException;
    }

    private void createAppLogFile() {
        // The name has minute precision, so two processes whose first call falls in the same
        // minute get the same file name and append to the same file.
        String timeOfException = new SimpleDateFormat("yyyy_MM_dd_HH_mm")
                .format(new Date());
        File root = Environment.getExternalStorageDirectory();
        if (null != timeOfException) {
            File appLogFileDirectory = new File(root.getAbsolutePath()
                    + "/Download/CCDT/Log/AppLog");
            appLogFileDirectory.mkdirs();
            absolutePath = appLogFileDirectory.getAbsolutePath()
                    + "/CCDT_"
                    + timeOfException
                    + ".log";
        }
    }

    public void appendLog() {
        String message;
        // mMessage is used as the logcat tag; when there is no cause, the logged text is empty.
        Log.e(mMessage, (mCause != null ? mCause.getLocalizedMessage() : ""));
        if(PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
            // The writer opens in append mode, and try-with-resources closes it after each call,
            // so entries from earlier calls stay in the file.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(absolutePath, true))) {
                if (null != mCause) {
                    message = mMessage + " : " + mCause.getMessage() +
                            FileWrite.limitStackTrace(mCause.getStackTrace());
                    bw.append(message);
                } else
                    bw.append(mMessage);
                bw.newLine();
            } catch (IOException e) {
                // A write failure is reported through FileWrite instead of being rethrown, so
                // callers of appendLog never see it.
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File",
                        "Subscribe","Exception",CCDTDiagApp.getAppContext());
            }
        }
    }
}
