/*
 * Sets up process-wide behaviour for the app. onCreate stores the application context in a static
 * field so that static helpers such as startIntentServiceWithGivenExtras and hideKeyboard work
 * without a caller context. It also installs a default handler that logs any uncaught exception,
 * schedules MainActivity to relaunch and ends the process, and it registers AppLifecycleTracker.
 * The tracker counts started activities. When an activity whose class name contains HomePage is
 * destroyed while Bluetooth is connected, the tracker broadcasts a request to stop the foreground
 * service. getAppContext returns null until onCreate has run, so the Application must be created
 * before any static helper is used.
 */
package com.cc.ccdtdiagapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.datamanager.bluetooth.CCDTBluetoothManager;
import com.cc.ccdtdiagapp.ui.MainActivity;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;

import java.util.ArrayList;

public class CCDTDiagApp extends Application {

    @SuppressLint("StaticFieldLeak")
    private static Context context;

    public static final String CHANNEL_ID = "CCDTRequestResponseServiceChannel";

    private static final String TAG = "CCDTDiagApp";
    @Override
    public void onCreate() {
        super.onCreate();
        CCDTDiagApp.context = getApplicationContext();
        // A default handler, rather than one per thread, means a crash on any thread without its
        // own handler reaches ccdtDiagAppExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(ccdtDiagAppExceptionHandler);
        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
    }

    public static Context getAppContext() {
        return CCDTDiagApp.context;
    }

    /**
     * Packs one command into an Intent and starts CCDTReqAndRespManager with startService. Each
     * argument travels as an extra under a fixed key, so the receiving side must read exactly
     * these keys, including the capitalised "SessionID". Nothing is checked here: null lists,
     * array or strings are put into the intent as they are.
     */
    public static void startIntentServiceWithGivenExtras(int commandID, int minorNumber, int sessionID, int periodicity,
                                                         int seedKey, int id, ArrayList<Object> registers, ArrayList<Object> registerValues, byte[] download, String mode,String sType) {
        Intent intent = new Intent(CCDTDiagApp.getAppContext(), CCDTReqAndRespManager.class);
        intent.putExtra("commandID",commandID);
        intent.putExtra("minorNumber",minorNumber);
        intent.putExtra("SessionID",sessionID);
        intent.putExtra("periodicity",periodicity);
        intent.putExtra("seedKey",seedKey);
        intent.putExtra("id",id);
        intent.putExtra("registers",registers);
        intent.putExtra("registerValues",registerValues);
        intent.putExtra("download",download);
        intent.putExtra("mode",mode);
        intent.putExtra("sType",sType);
        CCDTDiagApp.getAppContext().startService(intent);
        // The session command also asks for the foreground service to be started
        if(commandID == AppConstant.SESSION_COMMAND_ID){
            Intent foregroundService = new Intent("ACTION_START_FOREGROUND_SERVICE");
            LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(foregroundService);
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager)CCDTDiagApp.getAppContext().
                    getSystemService(Activity.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(CCDTDiagApp.getAppContext());
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //Uncaught Exception Handler
    private Thread.UncaughtExceptionHandler ccdtDiagAppExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Log.e(TAG,"UncaughtException.  Exiting CCDTDiagApp.", e);
            // The crash goes to logcat and then to the app log through FileWrite, with the stack
            // trace shortened by limitStackTrace, before the process is torn down below.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File",
                    "Subscribe","UncaughtException",CCDTDiagApp.getAppContext());
            // restart app
            Intent intent = new Intent(context, MainActivity.class);
            // Together, CLEAR_TOP and NEW_TASK let the activity start from this non-activity
            // context and remove any activities above MainActivity in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final int processID = 123456;
            // FLAG_IMMUTABLE stops whoever fires the PendingIntent from changing the wrapped
            // intent; processID is used here only as the request code.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, processID, intent, PendingIntent.FLAG_IMMUTABLE);

            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The system holds the alarm, so it still fires after this process has exited and
            // reopens MainActivity about 100 ms after the crash.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);//100 millis

            //terminating the app
            Runtime.getRuntime().exit(0);
        }
    };

    class AppLifecycleTracker implements ActivityLifecycleCallbacks {

        /**
         * Counts activities that are between onStart and onStop; zero means no activity is
         * currently started.
         */
        private int numStarted = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {
            numStarted++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            numStarted--;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
            // getLocalClassName gives the name relative to the package, so any activity whose name
            // contains HomePage matches, in any subpackage. The stop request is sent only while
            // the Bluetooth service reports STATE_CONNECTED.
            if (activity.getLocalClassName().contains("HomePage")) {
                if (CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext()).getServiceState() ==
                        CCDTBluetoothManager.STATE_CONNECTED) {
                    //Send a notification to Foreground service to stop itself
                    Intent killForegroundService = new Intent("ACTION_STOP_FOREGROUND_SERVICE");
                    LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(killForegroundService);
                }
            }
        }
    }
}
