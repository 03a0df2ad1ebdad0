/*
 * Fetches the app's store listing page in the background, pulls the published version text out of
 * the HTML and records in preferences whether it is newer than the built-in version. With a
 * connection, a successful fetch stamps the last-online time. The scraped text then goes to
 * VersionChecker.versionCompareTo against "2.8.29", and the result and a cleared offline flag are
 * stored and returned. Without a connection, or when a step throws and FileWrite logs it, the task
 * returns false.
 */
package com.cc.ccdtdiagapp.utilities.versionchecker;

import android.os.AsyncTask;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PlayStoreVersionReader extends AsyncTask<String, String, Boolean> {
    /**
     * Holds the scraped store version. It stays null when the page could not be fetched or no
     * label matched, and a null value makes the comparison report false.
     */
    String newVersion;

    @Override
    protected Boolean doInBackground(String... strings) {
        try {
            String url = "https://play.google.com/store/apps/details?id=com.app.ccdrhv.ccdtdiagapp&hl=en";

            // Offline devices skip the fetch and every preference write, then fall through to
            // return false.
            if (InternetUtility.checkInternetConnection(CCDTDiagApp.getAppContext())) {
                Document document = null;
                try {
                    document = Jsoup.connect(url)
                            .timeout(30000)
                            .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .referrer("http://www.google.com")
                            .get();
                } catch (Exception ei) {
                    // A failed fetch leaves document null, yet the flow still reaches the
                    // comparison below with newVersion null, so PLAY_STORE_VERSION_AVAILABLE is
                    // stored as false.
                    PrefManager.setBooleanDefaults("IS_VEHICLE_UPDATE_FEATURE_DISABLE", false, CCDTDiagApp.getAppContext());
                }
                if (document != null) {
                    // Only a successful fetch records this timestamp.
                    PrefManager.setLongDefaults("lastAccessedWithInternet", System.currentTimeMillis(), CCDTDiagApp.getAppContext());
                    // The store version is the text of the first sibling of the "Current Version" label
                    Elements element = document.getElementsContainingOwnText("Current Version");
                    boolean found = false;
                    for (Element ele : element) {
                        if (ele.siblingElements() != null) {
                            Elements sibElemets = ele.siblingElements();
                            for (Element sibElemet : sibElemets) {
                                newVersion = sibElemet.text();
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                }
                // Example: store text "2.9.0" gives true. "2.8.29" ties on the numbers and has no
                // letter suffix, so it gives false.
                boolean checkVersion = VersionChecker.versionCompareTo(newVersion, "2.8.29");
                PrefManager.setBooleanDefaults("PLAY_STORE_VERSION_AVAILABLE", checkVersion, CCDTDiagApp.getAppContext());
                // Written after every connected attempt, including one whose fetch failed.
                PrefManager.setBooleanDefaults("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", false, CCDTDiagApp.getAppContext());
                return checkVersion;
            }

        } catch (Exception e) {
            // A non-numeric version part thrown from the comparison lands here, so the two flags
            // above are not written and false is returned.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return false;
    }
}
