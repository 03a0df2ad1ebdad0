/*
 * Static pass-through helpers that forward a permission check, notification channel construction
 * and a system-service lookup to the Android objects they are given.
 */
package com.cc.ccdtdiagapp.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;

public final class ApiModelHelper {

    private ApiModelHelper() {
    }

    public static int checkSelfPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence charSequence, int importance) {
        return new NotificationChannel(id,charSequence,importance);
    }

    /**
     * Returns the lookup result untyped, so callers cast it to NotificationManager themselves.
     */
    public static Object getSystemService(CCDTReqAndRespManager service, Class<NotificationManager> name) {
        return service.getSystemService(name);
    }
}
