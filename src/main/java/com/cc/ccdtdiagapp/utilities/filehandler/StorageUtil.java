/*
 * File helpers for the app's internal storage and for folders the user granted through the Storage
 * Access Framework. The instance method creates the fixed set of internal folders, while the
 * static methods list, unzip from and clear a granted tree URI using DocumentFile, with the
 * application context from CCDTDiagApp throughout. Errors in the folder, unzip and delete routines
 * are logged through FileWrite.Log rather than thrown.
 */
package com.cc.ccdtdiagapp.utilities.filehandler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;

import androidx.documentfile.provider.DocumentFile;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class StorageUtil {
    Context context;
    private static final String PRIMARY_VOLUME_NAME ="primary";

    public StorageUtil(Context context) {
        this.context = context;
    }

    public void createCCDTLogFolders() {
        try {
            File baseFolder = context.getFilesDir();
            // Each name in AppConstant.Internal_Folder_Name becomes a folder under getFilesDir();
            // existing folders are left alone, and mkdirs also creates any missing parents.
            for (int i = 0; i < AppConstant.Internal_Folder_Name.length; i++) {
                File folder = new File(baseFolder, AppConstant.Internal_Folder_Name[i]);
                if (!(folder.exists())) {
                    folder.mkdirs();
                }
            }
        } catch (Exception e) {
            String strFilter = "";
            strFilter += e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace());
            FileWrite.Log(strFilter, "Log File", "Subscribe", "Exception - createCCDTLogFolders", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Returns the names of plain files directly inside the tree, not those in subfolders, and
     * returns null rather than an empty list when the tree does not exist, so callers must tell
     * the two cases apart.
     */
    public static List<String> listFiles(Context context, Uri path) {
        List<String> result = new ArrayList<>();
        DocumentFile pickedDir = DocumentFile.fromTreeUri(context, path);
        if (pickedDir.exists()) {
            for (DocumentFile file : pickedDir.listFiles()) {
                if (!file.isDirectory()) result.add(file.getName());
            }
        } else {
            return null;
        }
        return result;
    }

    public static String unzipFromUriAndRetFileName(String fileSelected) {
        String fileNameExtracted = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext());

            // The tree URI granted earlier is kept in the default preferences under
            // enggParentRoot; without it a toast is shown and null is returned.
            String engineeringUri = prefs.getString("enggParentRoot", null);

            if (engineeringUri != null) {

                Uri uri = Uri.parse(engineeringUri);

                DocumentFile pickedDir = DocumentFile.fromTreeUri(CCDTDiagApp.getAppContext(), uri);


                if (pickedDir.exists()) {

                    DocumentFile file = pickedDir.findFile(fileSelected);
                    // Starts as the archive's own name and is overwritten by each file entry
                    // written, so for an archive holding a.txt then b.txt the result is "b.txt",
                    // or the archive name if no file entry was written.
                    fileNameExtracted = file.getName();
                    InputStream zip;
                    zip = CCDTDiagApp.getAppContext().getContentResolver().openInputStream(file.getUri());
                    ZipInputStream zis = new ZipInputStream(zip);
                    ZipEntry ze;
                    while ((ze = zis.getNextEntry()) != null) {
                        String filename = ze.getName();

                        // Entries go under files/bin/download/ in internal storage and keep their
                        // relative paths.
                        File downloadDir = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/bin/download/");
                        File unzipFile = new File(downloadDir, filename);

                        // Comparing canonical paths skips any entry whose name resolves outside
                        // the download folder, such as "../x"; the trailing separator stops a
                        // sibling folder like "download2" from passing the prefix test.
                        String canonicalPath = unzipFile.getCanonicalPath();
                        String downloadDirPath = downloadDir.getCanonicalPath() + File.separator;
                        if (!canonicalPath.startsWith(downloadDirPath)) {
                            Log.i("Unzip", "File Picked from External storage");
                            zis.closeEntry();
                            continue;
                        }
                        // Directory entries are only created and never change the returned name.
                        if (ze.isDirectory()) {
                            unzipFile.mkdirs();
                            zis.closeEntry();
                            continue;
                        }
                        fileNameExtracted = filename;

                        // Parent folders are made first because an entry can name a nested path
                        // whose directory entry comes later or not at all.
                        unzipFile.getParentFile().mkdirs();
                        FileOutputStream fout = new FileOutputStream(unzipFile);
                        // Copies only the current entry, since ZipInputStream reports end of
                        // stream at each entry boundary.
                        IOUtils.copy(zis, fout);
                        zis.closeEntry();
                        fout.close();
                    }
                    zis.close();
                } else {
                    AppUtility.showToastAtCenter(R.string.EnggFileNotfound, "",0, Gravity.CENTER);
                    return null;
                }
            } else {
                AppUtility.showToastAtCenter(R.string.EnggFileNotfound, "",0, Gravity.CENTER);
                return null;
            }

        } catch (Exception e) {
            String strFilter = "";
            strFilter += e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace());
            FileWrite.Log(strFilter, "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        // After a caught exception, the name reached so far is returned instead of null, possibly
        // the archive's own name.
        return fileNameExtracted;
    }

    /**
     * Runs on a new background thread and returns at once, so files may still be present when the
     * call returns; subfolders and their contents are never deleted.
     */
    public static void deleteAllFilesUsingParentUri(Uri uri) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(CCDTDiagApp.getAppContext(), uri);
                    for (DocumentFile file : pickedDir.listFiles()) {
                        if(!file.isDirectory()) {
                            file.delete();
                        }
                    }
                    // After deleting, a media-scan broadcast is sent for the tree URI.
                    Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScannerIntent.setData(uri);
                    CCDTDiagApp.getAppContext().sendBroadcast(mediaScannerIntent);
                } catch (Exception e) {
                    String strFilter = "";
                    strFilter += e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace());
                    FileWrite.Log(strFilter, "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                }
            }
        };
        t.start();
    }
}
