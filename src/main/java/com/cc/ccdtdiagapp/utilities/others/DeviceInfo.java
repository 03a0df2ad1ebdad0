/*
 * Gathers facts about the running device from android.os.Build, the display metrics and, for a few
 * brands, vendor version properties. getDeviceInfo joins model, maker, release, API level, screen
 * size and the vendor skin line into newline-separated text for display. getDeviceInfoDownload
 * puts the same first five facts, without the skin line, into a JSONObject. getCustomOSVersions
 * chooses a vendor reader from Build.BRAND, and each reader uses reflection on hidden platform
 * members, turning any failure into a logged "Unknown" instead of an exception.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Method to get device information as a string.
     */
    public static String getDeviceInfo(Activity activity) {
        String deviceInfo = "";
        try {
            deviceInfo += "Model: " + getDeviceModel() + "\n";
            deviceInfo += "Manufacturer: " + getManufacturer() + "\n";
            deviceInfo += "OS Version: " + getOSVersion() + "\n";
            deviceInfo += "API Level: " + getApiLevel() + "\n";
            // An Activity is a Context, so the same resolution helper serves both this path and
            // the JSON path.
            deviceInfo += "Screen Resolution: " + getScreenResolution(activity) + "\n";
            deviceInfo += "Custom / Skin Os version: " + getCustomOSVersions(activity) + "\n";
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - Device Info", CCDTDiagApp.getAppContext());
            // Any throw from a helper discards the lines already built, so callers get either all
            // six lines or an empty string.
            return "";
        }
        return deviceInfo;
    }

    /**
     * Method to get device information as a JSON object.
     */
    public static JSONObject getDeviceInfoDownload(Context context) {
        JSONObject deviceInfo = new JSONObject();
        try {
            String deviceModel = getDeviceModel();
            String manufacturer = getManufacturer();
            String osVersion = getOSVersion();
            int apiLevel = getApiLevel();
            String screenResolution = getScreenResolution(context);

            deviceInfo.put("Model", deviceModel);
            deviceInfo.put("Manufacturer", manufacturer);
            deviceInfo.put("OS Version", osVersion);
            // Stored as a JSON number, unlike the other fields, which are strings.
            deviceInfo.put("API Level", apiLevel);
            deviceInfo.put("Screen Resolution", screenResolution);

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - Device Info", CCDTDiagApp.getAppContext());
        }
        // A failure part way through leaves the fields already put, so the returned object may be
        // partial rather than empty.
        return deviceInfo;
    }

    /**
     * Builds one "label: version" string for the vendor skin. Matching is on Build.BRAND
     * lower-cased, so "Samsung" and "samsung" both choose case 0. Any other brand gives "OS
     * Version: Unknown" followed by a newline.
     */
    public static String getCustomOSVersions(Activity activity) {
        String customOSversion = "";
        try {
            StringBuilder deviceInfo = new StringBuilder();
            String model = Build.BRAND.toLowerCase();
            int val = -1;
            // The first switch maps the brand text to an index from 0 to 5, leaving -1 for
            // unlisted brands, and the second switch turns that index into a label and a reader
            // call. The two switches must stay in step when a brand is added.
            switch (model) {
                case "samsung":
                    val = 0;
                    break;
                case "xiaomi":
                    val = 1;
                    break;
                case "huawei":
                    val = 2;
                    break;
                case "oppo":
                    val = 3;
                    break;
                case "vivo":
                    val = 4;
                    break;
                case "oneplus":
                    val = 5;
                    break;
            }
            switch (val) {
                case 0: {
                    deviceInfo.append("One UI Version: ");
                    deviceInfo.append(getOneUIVersion(activity));
                    break;
                }
                case 1: {
                    deviceInfo.append("MIUI Version: ");
                    deviceInfo.append(getMIUIVersion());
                    break;
                }
                case 2: {
                    deviceInfo.append("EMUI Version: ");
                    deviceInfo.append(getEMUIVersion());
                    break;
                }
                case 3: {
                    deviceInfo.append("ColorOS Version: ");
                    deviceInfo.append(getColorOSVersion());
                    break;
                }
                case 4: {
                    deviceInfo.append("FunTouch OS Version: ");
                    deviceInfo.append(getFunTouchOSVersion());
                    break;
                }
                case 5: {
                    deviceInfo.append("OxygenOS Version: ");
                    deviceInfo.append(getOxygenOSVersion());
                    break;
                }
                default: {
                    deviceInfo.append("OS Version: ");
                    deviceInfo.append("Unknown\n");
                    break;
                }
            }
            // A reader that returns an empty string still yields the label, with nothing after it.
            customOSversion = deviceInfo.toString();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - getCustomOSVersions", CCDTDiagApp.getAppContext());
        }
        return customOSversion;
    }

    // Helper method to get device model
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    // Helper method to get manufacturer
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    // Helper method to get OS version
    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    // Helper method to get API level
    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    // Helper method to get screen resolution
    public static String getScreenResolution(Context context) {
        // Sizes come from the context's resources in pixels and are joined as width by height, for
        // example 1080x2340.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return width + "x" + height;
    }

    // Method to get One UI version for Samsung devices
    public static String getOneUIVersion(Context context) {
        // Gives "" when the Samsung feature check fails or the computed offset is negative, and
        // "Unknown" when reading the field throws.
        String version = "";
        try {
            if (!isSemAvailable(context)) {
                return "";
            }
            // SEM_PLATFORM_INT is not a public field, so it is read by reflection as a static int
            // with a null receiver. A device without it throws NoSuchFieldException and lands in
            // the catch.
            int semPlatformIntVal = Build.VERSION.class.getDeclaredField("SEM_PLATFORM_INT").getInt(null);

            int SEM_PLATFORM_INT_BASE = 90000;
            int versionVal = semPlatformIntVal - SEM_PLATFORM_INT_BASE;

            if (versionVal >= 0) {

                // The ten-thousands give the major part and the next two digits the minor part.
                // For example, 100500 - 90000 = 10500, then 10500 / 10000 = 1 and 10500 % 10000 /
                // 100 = 5, giving "1.5".
                version = String.valueOf((versionVal / 10000)) + "." + String.valueOf(versionVal % 10000 / 100);
            }

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            version = "Unknown";
        }
        return version;
    }

    public static boolean isSemAvailable(Context context) {
        // True only with a non-null context whose package manager reports either of the two
        // Samsung feature strings; a null context gives false without any call.
        if (context != null && (context.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile") || context.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite"))) {
            return true;
        } else {
            return false;
        }
    }

    // Method to get MIUI version for Xiaomi devices
    public static String getMIUIVersion() {
        String version = "";
        try {
            // SystemProperties is a hidden platform class, so its static get(String) is found and
            // called by reflection. Any lookup or invoke failure becomes "Unknown".
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            version = (String) get.invoke(c, "ro.miui.ui.version.name");
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            version = "Unknown";
        }
        return version;
    }

    // Method to get EMUI version for Huawei devices
    public static String getEMUIVersion() {
        String version = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // Same reflective read as getMIUIVersion, with the Huawei property key.
            version = (String) get.invoke(c, "ro.build.version.emui");
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            version = "Unknown";
        }
        return version;
    }

    // Method to get ColorOS version for Oppo devices
    public static String getColorOSVersion() {
        String version = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // Same reflective read as getMIUIVersion, with the Oppo property key.
            version = (String) get.invoke(c, "ro.build.version.opporom");
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            version = "Unknown";
        }
        return version;
    }

    // Method to get FunTouch OS version for Vivo devices
    public static String getFunTouchOSVersion() {
        String version = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // Same reflective read as getMIUIVersion, with the Vivo property key.
            version = (String) get.invoke(c, "ro.vivo.os.version");
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            version = "Unknown";
        }
        return version;
    }

    // Method to get OxygenOS version for OnePlus devices
    public static String getOxygenOSVersion() {
        String version = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // Passing null as the receiver acts the same as the Class object the other readers
            // pass, because get is static.
            version = (String) get.invoke(null, "ro.oxygen.version");
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            version = "Unknown";
        }
        return version;
    }
}
