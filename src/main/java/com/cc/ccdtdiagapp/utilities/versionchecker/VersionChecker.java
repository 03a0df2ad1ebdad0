/*
 * Compares dotted version strings. versionCompareTo strips letters and parentheses, compares the
 * numeric fields one by one through checkLatestGreaterOrNot, and on a tie uses the first letter of
 * any suffix. vcmVersionCheck separately tests a version of at least three parts against a fixed
 * minimum of 3.1.0 using weighted sums. Every field is parsed with Integer.parseInt, so a
 * non-numeric field throws NumberFormatException to the caller.
 */
package com.cc.ccdtdiagapp.utilities.versionchecker;

import java.util.ArrayList;
import java.util.List;

public class VersionChecker {
    public static boolean versionCompareTo(String newVersion, String currentVersion) {
        if (newVersion == null) {
            return false;
        }
        // Example: "2.8.30b" becomes "2.8.30" before comparison. Other characters, such as spaces
        // or hyphens, stay and reach parsing.
        int latestVersion = checkLatestGreaterOrNot(newVersion.toLowerCase().replaceAll("[(a-z)]", ""), currentVersion.toLowerCase().replaceAll("[(a-z)]", ""));
        if (latestVersion == 1) {
            return true;
        } else if (latestVersion == -1) {
            return false;
        } else if (latestVersion == 0) {
            // Equal numeric parts: decide by the first letter of any suffix
            String nA = newVersion.replaceAll("[^A-Za-z]+", "");
            String cA = currentVersion.replaceAll("[^A-Za-z]+", "");
            if (nA.length() == 0) {
                return false;
            } else if (cA.length() == 0) {
                return true;
            } else {
                if (nA.toLowerCase().charAt(0) > cA.toLowerCase().charAt(0)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns 1, -1 or 0. A missing trailing field counts as 0, so "2.8" equals "2.8.0", while an
     * empty field such as in "2..8" makes parsing throw.
     */
    private static int checkLatestGreaterOrNot(String newVersion, String currentVersion) {
        String[] nVersion = newVersion.split("\\.");
        String[] cVersion = currentVersion.split("\\.");
        List<Integer> nV = new ArrayList<Integer>();
        List<Integer> cV = new ArrayList<Integer>();
        for (String one : nVersion) {
            nV.add(Integer.parseInt(one));
        }
        for (String one : cVersion) {
            cV.add(Integer.parseInt(one));
        }
        int nS = nVersion.length;
        int cS = cVersion.length;
        int length = Math.max(nS, cS);

        for (int i = 0; i < length; i++) {
            int nVN = (i < nS) ? nV.get(i) : 0;
            int cVN = (i < cS) ? cV.get(i) : 0;
            if (nVN > cVN) {
                return 1;
            } else if (nVN < cVN) {
                return -1;
            }
        }
        return 0;
    }

    public static boolean vcmVersionCheck(String versionName) {
        if (versionName == null || versionName.isEmpty()) {
            return false;
        }
        if (!versionName.contains(".")) {
            return false;
        }
        String minVcmVersion = "3.1.0";
        String[] inputV = versionName.split("\\.");
        String[] minV = minVcmVersion.split("\\.");

        // Fewer than three parts give false. The weights give 3.1.0 as 31000 and
        // 3.0.5 as 30005. Ordering holds while minor stays below 10 and patch below 1000.
        if (inputV.length < 3) {
            return false;
        }
        int inputVersionNum = (Integer.parseInt(inputV[0]) * 10000) + (Integer.parseInt(inputV[1]) * 1000) + Integer.parseInt(inputV[2]);
        int minVersionNum = (Integer.parseInt(minV[0]) * 10000) + (Integer.parseInt(minV[1]) * 1000) + Integer.parseInt(minV[2]);

        // Example: "3.2.1" gives 32001, which is at least 31000, so true. "3.0.9" gives 30009, so
        // false.
        if (inputVersionNum >= minVersionNum) {
            return true;
        } else {
            return false;
        }
    }
}
