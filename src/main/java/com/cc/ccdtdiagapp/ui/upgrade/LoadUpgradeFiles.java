/*
 * Builds, off the main thread, the list of upgrade package names to offer, and hands it to a
 * delegate on the main thread. Two sources feed the list in order. The first is zip files in the
 * internal download folder, kept only if the per-car-type list read from "SWimage.json" names
 * them. The second is zip files in a folder whose URI is stored in default shared preferences
 * under "enggParentRoot". Both sources keep only names that pass a car-type keyword check and
 * rewrite each name for display. The current AppConstant.CARTYPE drives every choice.
 */
package com.cc.ccdtdiagapp.ui.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.filehandler.StorageUtil;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class LoadUpgradeFiles extends AsyncTask<String, String, List<String>> {

    /**
     * Must be set before the task runs; onPostExecute calls it without a null check.
     */
    public LoadUpgradeFilesResponse delegate = null;

    public LoadUpgradeFiles(LoadUpgradeFilesResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    protected List<String> doInBackground(String... strings) {
        List<String> filelist = new ArrayList<>();
        // Called first with the named JSON file, before either folder is listed.
        InitializeConstantVariable.CarDetails("DiagAppUI-DataIDMap.json");
        filelist.addAll(listUpgradeFiles("/bin/download/"));
        // Entries from the download folder come before entries from the preference folder in the
        // result.
        filelist.addAll(listUpgradeFiles("Engg"));

        return filelist;
    }

    @Override
    protected void onPostExecute(List<String> filelist) {
        super.onPostExecute(filelist);

        // Runs on the main thread, so the delegate can update views directly.
        delegate.processFiles(filelist);
    }

    private List<String> listUpgradeFiles(String parentRoot) {
        Context context = CCDTDiagApp.getAppContext();
        List<String> files = new ArrayList<>();

        try {
            // Any root other than "Engg" is treated as a path under the internal files directory.
            if (!parentRoot.equals("Engg")) {
                File swDownloadsFolder = new File(CCDTDiagApp.getAppContext().getFilesDir(),
                        parentRoot);
                File[] downloadedFiles = swDownloadsFolder.listFiles();
                // Maps each car-type key to the zip names allowed for it.
                HashMap<String, Vector> downloadForCarType = InitializeConstantVariable.CarTypeSwImages(context, "SWimage.json");
                Vector downloadForCurrentCar = null;

                // Picks the allowed-name list for the current car type. BAS_GL splits on
                // isAPBEnabled, and any unlisted type falls back to the "LIG" entry; a key absent
                // from the map gives null, which admits no files.
                if (AppConstant.CARTYPE.equals("FLA")) {
                    downloadForCurrentCar = downloadForCarType.get("FLA");
                } else if (AppConstant.CARTYPE.equals("Vanguard")) {
                    downloadForCurrentCar = downloadForCarType.get("Vanguard");
                } else if (AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
                    downloadForCurrentCar = downloadForCarType.get("LIGN2");
                } else if (AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
                    downloadForCurrentCar = downloadForCarType.get("Utility Lithium");
                } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
                    downloadForCurrentCar = downloadForCarType.get("CRU-LA");
                } else if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs)) {
                    downloadForCurrentCar = downloadForCarType.get("Consumer-Briggs");
                } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_Li)) {
                    downloadForCurrentCar = downloadForCarType.get("CRU-Li");
                } else if (AppConstant.CARTYPE.equals(AppConstant.BAS_GL)) {
                    if (AppConstant.isAPBEnabled)
                        downloadForCurrentCar = downloadForCarType.get("BAS-GL-APB");
                    else
                        downloadForCurrentCar = downloadForCarType.get("BAS-GL");
                } else {
                    downloadForCurrentCar = downloadForCarType.get("LIG");
                }

                // A null listing means the folder is missing or unreadable.
                // FileWrite.unzipDownloadsFromAssets runs and the folder is listed once more; a
                // second null yields no download entries.
                if (downloadedFiles == null) {
                    FileWrite.unzipDownloadsFromAssets(context);
                    downloadedFiles = swDownloadsFolder.listFiles();
                }

                if (downloadedFiles != null) {
                    for (File file : downloadedFiles) {
                        String name = file.getName();
                        // A file is kept only if it is a zip, passes the keyword check, and equals
                        // an allowed entry case-sensitively. The inner loop does not stop at the
                        // first match, so a name listed twice is added twice.
                        if (name.endsWith(".zip") && checkForValidityBasedOnCarType(name)) {
                            if (downloadForCurrentCar != null) {
                                for (int i = 0; i < downloadForCurrentCar.size(); i++) {
                                    if (downloadForCurrentCar.get(i).toString().equals(name)) {
                                        // Example: "Ccdt_x.zip" first becomes DongleUpdate_Tag +
                                        // "_x.zip", then replaceTag swaps every underscore in the
                                        // result for the vehicle tag.
                                        if (name.contains("Ccdt"))
                                            files.add(replaceTag(name.replace("Ccdt", AppConstant.DongleUpdate_Tag)));
                                        else
                                            files.add(replaceTag(name));
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext());
                    // When unset, the preference folder adds nothing.
                    String enggDir = prefs.getString("enggParentRoot", null);
                    if (enggDir != null) {
                        Uri dirUri = Uri.parse(enggDir);
                        // The folder is listed through the storage helper using the parsed URI
                        // rather than through java.io.File.
                        List<String> filesInDir = StorageUtil.listFiles(CCDTDiagApp.getAppContext(), dirUri);

                        if (filesInDir != null) {
                            for (String fileName : filesInDir) {

                                if (fileName.endsWith(".zip") && checkForValidityBasedOnCarType(fileName)) {
                                    // Unlike download files, these need no allowed-list match and
                                    // keep their underscores.
                                    files.add(fileAfterEngTagManipulation(fileName));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - listUpgradeFiles(1)", CCDTDiagApp.getAppContext());
                }
            }
        } catch (Exception e) {
            // On any failure, the method returns whatever names were added before it, possibly
            // none.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - listUpgradeFiles(2)", CCDTDiagApp.getAppContext());
        }
        return files;
    }

    /**
     * Prefixes EnggFile_Tag and replaces each "Ccdt" with DongleUpdate_Tag, so "Ccdt.zip" gives
     * EnggFile_Tag + DongleUpdate_Tag + ".zip", while "mcu.zip" only gets the prefix.
     */
    public static String fileAfterEngTagManipulation(String fileName) {
        StringBuilder sb = new StringBuilder();
        sb.append(AppConstant.EnggFile_Tag);

        if (fileName.contains("Ccdt"))
            sb.append(fileName.replace("Ccdt", AppConstant.DongleUpdate_Tag));
        else
            sb.append(fileName);

        return sb.toString();
    }

    /**
     * Sets the global AppConstant.vehicleTag as a side effect, so later readers see the tag for
     * the current car type. It returns the name with every underscore replaced by that tag, so
     * "mcu_v2.zip" becomes "mcu" + tag + "v2.zip". Types not listed here get LionGolf_Tag.
     */
    private String replaceTag(String fileName) {

        if (AppConstant.CARTYPE.equals(AppConstant.FLAGolf)) {
            AppConstant.vehicleTag = AppConstant.FLAGolf_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.Tabasco)) {
            AppConstant.vehicleTag = AppConstant.Tabasco_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
            AppConstant.vehicleTag = AppConstant.LionGolfN2_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
            AppConstant.vehicleTag = AppConstant.LiUtil7000Wh_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
            AppConstant.vehicleTag = AppConstant.CRU_LA_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs)) {
            AppConstant.vehicleTag = AppConstant.Consumer_Briggs_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_Li)) {
            AppConstant.vehicleTag = AppConstant.CRU_LI_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.BAS_GL)) {
            AppConstant.vehicleTag = AppConstant.BAS_Tag;
        } else
            AppConstant.vehicleTag = AppConstant.LionGolf_Tag;

        return fileName.replace("_", AppConstant.vehicleTag);
    }

    /**
     * Case-insensitive keyword filter: any name containing "ccdt", "mcu" or "vcm" passes, and
     * "bms" passes too except when the car type is "FLA". For example, "BMS_2.zip" is rejected for
     * "FLA" and accepted for every other type.
     */
    public static boolean checkForValidityBasedOnCarType(String fileName) {
        if (AppConstant.CARTYPE.equals("FLA")) {
            return AppUtility.containsIgnoreCase(fileName, "ccdt") ||
                    AppUtility.containsIgnoreCase(fileName, "mcu") ||
                    AppUtility.containsIgnoreCase(fileName, "vcm");
        }
        return AppUtility.containsIgnoreCase(fileName, "ccdt") ||
                AppUtility.containsIgnoreCase(fileName, "mcu") ||
                AppUtility.containsIgnoreCase(fileName, "vcm") ||
                AppUtility.containsIgnoreCase(fileName, "bms");
    }

    /**
     * Receives the finished list on the main thread.
     */
    public interface LoadUpgradeFilesResponse {
        void processFiles(List<String> filelist);
    }
}
