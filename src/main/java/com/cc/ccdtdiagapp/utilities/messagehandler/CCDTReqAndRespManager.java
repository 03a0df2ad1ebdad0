package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.datamanager.bluetooth.CCDTBluetoothManager;
import com.cc.ccdtdiagapp.ui.ecu.EcuDataManager;
import com.cc.ccdtdiagapp.ui.faults.FaultDataModel;
import com.cc.ccdtdiagapp.ui.graph.GraphDataManager;
import com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.filehandler.RecursiveFileObserver;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.CRC;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.upgrade.C13Parser;
import com.cc.ccdtdiagapp.utilities.upgrade.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves three roles: it builds and sends requests (CCDTRequestAndResponse), it receives every
 * frame from the Bluetooth manager (OnDataReceivedListener), and it receives file events from a
 * RecursiveFileObserver, which it ignores. Requests are built on the worker thread, while replies
 * are handled on whatever thread the Bluetooth manager calls back on. The two sides meet through
 * static fields.
 */
public class CCDTReqAndRespManager extends Service implements CCDTRequestAndResponse, RecursiveFileObserver.EventListener, CCDTBluetoothManager.OnDataReceivedListener {
    private static final String TAG = "CCDTReqAndRespManager";
    /**
     * Parameter ID list of the most recent subscribe queued by setRequestParameters.
     * decodeResponse decodes every subscribe and periodic reply against this list, so it has to
     * match the request that is still outstanding. Because the field is static, it outlives any
     * single service instance.
     */
    public static ArrayList<Object> currentReqParams;
    /**
     * Set to true when an access level request gets an OK reply. Nothing in this class sets it
     * back to false.
     */
    public static boolean isAccessLevel = false;
    /**
     * Set to true when a session request gets an OK reply, and cleared when the Bluetooth link
     * drops, so every new connection has to create its session again.
     */
    public static boolean isSessionCreate = false;

    /**
     * Local broadcast actions handled by foreGroundServiceReceiver. START only takes a wake lock.
     * STOP ends the session, stops the service and disconnects Bluetooth.
     */
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";

    /**
     * Bound to the main looper so that toasts raised while handling replies on a background thread
     * are shown on the UI thread.
     */
    private Handler handler;
    /**
     * Partial wake lock created by initWakeLock. A null value means this service holds none, which
     * is why clearNotificationAndWakeLock sets it back to null after releasing it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Counts resends of a subscribe request after an INCORRECT_MESSAGE_SEQUENCE reply, up to
     * AppConstant.REQUEST_RETRY_COUNT. It is reset to 0 when a subscribe reply passes, or when the
     * limit is reached and the failure is reported.
     */
    private int retryCount = 0;
    /**
     * -1 means not loaded yet. The first ECU progress report reads the "totalImages" preference
     * into this field, and the value is not read again for the life of this instance.
     */
    int totImages = -1;
    /**
     * Null means this service has no notification posted. onCreate and onStartCommand post one
     * only when the field is null, and clearNotificationAndWakeLock sets it back to null.
     */
    private Notification notification = null;

    /**
     * Last raw ECU progress value, read from bytes 12–13 of a progress frame. onDestroy saves it
     * so that getPercentageValueFromProgress can tell after a restart whether progress has started
     * again from a lower value.
     */
    int progVal;

    private CCDTBluetoothManager ccdtBluetoothManager;
    /**
     * Copied from the "isFromBackPress" extra. While it is true, a Bluetooth disconnect does not
     * broadcast SESSION_DISCONNECTED.
     */
    private boolean isFromHomeBackPress = false;
    /** Handles the started intents one at a time and in order: their requests share the sequence numbers. */
    private final ExecutorService requestWorker = Executors.newSingleThreadExecutor();

    /**
     * Wires the service to the shared Bluetooth manager and the local broadcasts before any intent
     * arrives. Any exception here is logged through FileWrite.Log and not rethrown, the same
     * pattern used by every method in this class, so a failure leaves the service running without
     * the later steps.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            handler = new Handler(Looper.getMainLooper());
            ccdtBluetoothManager = CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext());
            // From this point every frame the dongle sends reaches onDataReceived on this
            // instance.
            ccdtBluetoothManager.setOnDataReceivedListener(this);
            ccdtBluetoothManager.setBluetoothConnectionListener(new CCDTBluetoothManager.BluetoothConnectionListener() {
                @Override
                public void onDeviceConnected(String deviceName, String deviceAddress) {
                }

                // A dropped link invalidates the dongle session, so isSessionCreate is cleared.
                // The UI is told only when the drop did not come from the home back-press path.
                @Override
                public void onDeviceDisconnected() {
                    isSessionCreate = false;
                    if (!isFromHomeBackPress) {
                        Intent dissConnect = new Intent("SESSION_DISCONNECTED");
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(dissConnect);
                    }
                }

                @Override
                public void onDeviceConnectionFailed() {
                }
            });

            // Registered with LocalBroadcastManager, so only broadcasts from inside this app
            // process reach the receiver. onDestroy unregisters it.
            IntentFilter serviceIntentFilter = new IntentFilter();
            serviceIntentFilter.addAction(ACTION_START_FOREGROUND_SERVICE);
            serviceIntentFilter.addAction(ACTION_STOP_FOREGROUND_SERVICE);
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(foreGroundServiceReceiver, serviceIntentFilter);
            // Watches the app's files directory recursively and reports events to onEvent, which
            // does nothing with them.
            RecursiveFileObserver recursiveFileObserver = new RecursiveFileObserver(CCDTDiagApp.getAppContext().getFilesDir().toString(), this);
            recursiveFileObserver.startWatching();

            // The notification is posted at creation. onStartCommand checks again because
            // clearNotificationAndWakeLock may have cleared it since.
            if (notification == null) {
                showNotification();
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onCreate - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Returns null because the service is only started and never bound. Callers reach it with
     * started intents and local broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops the worker, saves the last upgrade progress and removes the broadcast receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown() refuses new tasks, but requests already queued still run to completion on the
        // worker thread.
        requestWorker.shutdown();
        try {
            // Saves progVal under "progPercentBeforeAppKilled" in the "upgradeProgressTemp" file.
            // A later getPercentageValueFromProgress compares new progress against it to see
            // whether the first of two images has finished. apply() writes the value
            // asynchronously.
            SharedPreferences prefs = CCDTDiagApp.getAppContext().getSharedPreferences("upgradeProgressTemp", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("progPercentBeforeAppKilled", progVal);
            editor.apply();
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(foreGroundServiceReceiver);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onDestroy - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Runs on the main thread, so it only updates flags and queues the intent. The request is
     * built and sent later on requestWorker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A non-null intent carries a request. A null intent is handled in the else branch as
            // an order to end the whole session.
            if (intent != null) {
                if (notification == null) {
                    showNotification();
                }

                Bundle getExtrasFromIntent = intent.getExtras();
                if (getExtrasFromIntent != null) {
                    // The flag is changed only when the extra is present, so later intents without
                    // it keep the value set earlier.
                    if (getExtrasFromIntent.containsKey("isFromBackPress")) {
                        isFromHomeBackPress = intent.getBooleanExtra("isFromBackPress", false);
                    }
                }

                // Queued on the single-thread executor so that requests are built one after
                // another in arrival order. All of them read and advance the same static sequence
                // counters.
                requestWorker.execute(() -> onHandleIntent(intent));
            } else {
                // The teardown order is clear the session, stop the service, release the wake lock
                // and notification channel, then drop the Bluetooth link.
                AppUtility.clearCurrentSession();
                stopSelf();
                clearNotificationAndWakeLock();
                if (ccdtBluetoothManager != null) {
                    ccdtBluetoothManager.disconnect();
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onStartCommand - " + TAG, CCDTDiagApp.getAppContext());
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate this service on
        // its own.
        return START_NOT_STICKY;
    }

    /**
     * Handles the start and stop actions declared above. Exceptions are logged and not rethrown.
     */
    final BroadcastReceiver foreGroundServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // START does nothing more than take the wake lock, and only the first START while
                // the field is empty has any effect.
                if (intent.getAction().equals(ACTION_START_FOREGROUND_SERVICE)) {
                    initWakeLock();
                }

                // STOP performs the same teardown as a null start intent, then broadcasts
                // MOVE_TO_CONNECT_PAGE so the UI returns to the connect screen.
                if (intent.getAction().equals(ACTION_STOP_FOREGROUND_SERVICE)) {
                    AppUtility.clearCurrentSession();
                    stopSelf();
                    clearNotificationAndWakeLock();
                    if (ccdtBluetoothManager != null) {
                        ccdtBluetoothManager.disconnect();
                    }
                    final Intent intent1 = new Intent("MOVE_TO_CONNECT_PAGE");
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent1);
                }
            } catch (Exception e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - mSessionDisconnectionReceiver", CCDTDiagApp.getAppContext());
            }
        }
    };

    /**
     * Notification channels exist only from API 26 (O). On older releases this does nothing and
     * the builder's channel ID is ignored. Creating a channel that already exists with the same
     * values changes nothing, so calling this on every post is harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "CCDTRequestResponseServiceChannel",
                    "CCDT Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    /**
     * Builds the service notification on "CCDTRequestResponseServiceChannel", posts it with ID 1
     * and keeps it in the notification field so it is not posted twice. Failures are logged and
     * leave the field null.
     */
    private void showNotification() {
        try {
            createNotificationChannel();
            Intent notificationIntent = new Intent();
            // The pending intent wraps an empty Intent. FLAG_IMMUTABLE is given because newer
            // Android releases require every PendingIntent to state its mutability.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            this.notification = new NotificationCompat.Builder(this, "CCDTRequestResponseServiceChannel")
                    .setContentTitle("CCDT Service")
                    .setSmallIcon(R.drawable.appcar)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(1, this.notification);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - showNotification - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Takes the partial wake lock only when this service holds none. A second START while the
     * field is set neither takes another lock nor extends the timeout.
     */
    private void initWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CCDTApp:wakelock");
            // The timeout is 10 * 60 * 1000 = 600000 ms, or ten minutes. After that the system
            // releases the lock even if clearNotificationAndWakeLock is never called.
            wakeLock.acquire(10 * 60 * 1000L);
        }
    }

    /**
     * Runs on requestWorker. It turns intent extras into createRequestAndSend arguments and
     * supplies defaults, so the builders never see null collections, arrays or strings.
     */
    private void onHandleIntent(Intent intent) {
        try {
            // A missing "commandID" reads as -1, and such an intent is dropped without sending
            // anything.
            int commandID = Objects.requireNonNull(intent).getIntExtra("commandID", -1);
            if (commandID == -1) {
                return;
            }
            // Default values when an extra is absent: minorNumber and SessionID are 1, and
            // periodicity, seedKey and id are 0.
            int minorNumber = intent.getIntExtra("minorNumber", 1);
            int sessionID = intent.getIntExtra("SessionID", 1);
            int periodicity = intent.getIntExtra("periodicity", 0);
            int seedKey = intent.getIntExtra("seedKey", 0);
            int id = intent.getIntExtra("id", 0);
            ArrayList<Object> registersObj = (ArrayList<Object>) intent.getSerializableExtra("registers");

            // Null lists, a null download array and null strings are replaced with empty values,
            // so a request with no registers or payload still builds.
            if (registersObj == null) {
                registersObj = new ArrayList<>();
            }

            ArrayList<Object> registerValuesObj = (ArrayList<Object>) intent.getSerializableExtra("registerValues");

            if (registerValuesObj == null) {
                registerValuesObj = new ArrayList<>();
            }

            byte[] download = intent.getByteArrayExtra("download");

            if (download == null) {
                download = new byte[0];
            }

            String mode = intent.getStringExtra("mode");

            if (mode == null) {
                mode = "";
            }

            String sType = intent.getStringExtra("sType");

            if (sType == null) {
                sType = "";
            }

            createRequestAndSend(commandID, minorNumber, sessionID, periodicity, seedKey, id, registersObj, registerValuesObj, download, mode, sType);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onHandleIntent - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Releases the wake lock and the notification channel, then clears the notification field so
     * the next start posts a fresh notification.
     */
    private void clearNotificationAndWakeLock() {
        try {
            if (wakeLock != null) {
                // isHeld() is checked first because a timed lock may already have expired. The
                // field is nulled either way so initWakeLock can take a new lock.
                if (wakeLock.isHeld()) wakeLock.release();
                wakeLock = null;
            }

            // Channels exist only from API 26, so below that only the field is reset.
            // createNotificationChannel makes the channel again on the next post.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.deleteNotificationChannel("CCDTRequestResponseServiceChannel");
            }
            notification = null;
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - clearNotificationAndWakeLock - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Sends an unsubscribe for the last subscription directly through the Bluetooth manager, then
     * advances the request counter by two. For example, Request_Major_Seq 7 becomes 9.
     */
    private void createUnsubscribeRequest() {
        Log.i("unsubscribe", "createUnsubscribeRequest");
        // The subscription ID comes from "SubscribeReqId", which processResponse saves from each
        // subscribe or periodic reply.
        int unsubscribeID = PrefManager.getIntDefault("SubscribeReqId", CCDTDiagApp.getAppContext());
        ArrayList<Object> registersObj = new ArrayList<>();
        ArrayList<Object> registerValuesObj = new ArrayList<>();
        byte[] download = new byte[0];
        // The major sequence used is the last reply's major plus one, not Request_Major_Seq. When
        // the previous subscribe was not periodic, createNewRequest returns an empty array, and
        // that empty array is what gets passed to send.
        byte[] request = createNewRequest(AppConstant.UNSUBSCRIBE_COMMAND_ID, AppConstant.Response_Major_Seq + 1, AppConstant.Response_Minor_Seq, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, unsubscribeID, registersObj, registerValuesObj, download);
        CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext()).send(request);
        Log.i("Dongle UnsubscribeReq", AppUtility.ByteArraytoHexString(request));
        AppConstant.Request_Major_Seq += 2;
    }

    /**
     * Picks one of three paths: command 0 unsubscribes, the upgrade cancel command sends and then
     * waits for the dongle's answer, and every other command is built, sent and advances the major
     * sequence. Because the wait blocks the single worker thread, no other queued request is sent
     * while a cancel is pending.
     */
    @Override
    public void createRequestAndSend(int commandID, int minorNumber, int sessionID, int periodicity, int seedKey, int id, ArrayList<Object> registersObj, ArrayList<Object> registerValuesObj, byte[] download, String mode, String sType) {
        try {
            // Command ID 0 is the unsubscribe trigger here. The remaining arguments are ignored,
            // and createUnsubscribeRequest reads its own values from preferences.
            if (commandID == 0) {
                createUnsubscribeRequest();
            } else if (commandID == AppConstant.UPGRADE_CANCEL_COMMAND_ID) {
                // Moves the minor sequence one step further from zero in whichever direction its
                // sign points. This happens once before sending and once after, so a minor value
                // of 4 sends the cancel with 5 and leaves 6.
                if (AppConstant.Response_Minor_Seq >= 0) {
                    AppConstant.Response_Minor_Seq = AppConstant.Response_Minor_Seq + 1;
                } else {
                    AppConstant.Response_Minor_Seq = AppConstant.Response_Minor_Seq - 1;
                }
                byte[] request = createNewRequest(commandID, AppConstant.Request_Major_Seq, AppConstant.Response_Minor_Seq, sessionID, periodicity, seedKey, id, registersObj, registerValuesObj, download);
                CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext()).send(request);
                Log.i("Dongle Cancel Request ", AppUtility.ByteArraytoHexString(request));
                // REQUESTED is set after sending. waitForCancelReq then changes it to
                // WAITING_FOR_RESPONSE, and the reply handler sets CANCELLED or REJECTED.
                AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.REQUESTED;
                if (AppConstant.Response_Minor_Seq >= 0) {
                    AppConstant.Response_Minor_Seq = AppConstant.Response_Minor_Seq + 1;
                } else {
                    AppConstant.Response_Minor_Seq = AppConstant.Response_Minor_Seq - 1;
                }
                // Returns once the dongle's answer or a UI reset changes the cancel state. Both
                // outcomes end the call here, because nothing follows this branch.
                if (waitForCancelReq()) {
                    if (AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.CANCELLED)) {
                        return;
                    }
                }
            } else {
                // The minor number comes from AppConstant.Response_Minor_Seq, which
                // processResponse updates from every reply, so each request echoes the minor
                // sequence of the last frame received.
                byte[] request = createNewRequest(commandID, AppConstant.Request_Major_Seq, AppConstant.Response_Minor_Seq, sessionID, periodicity, seedKey, id, registersObj, registerValuesObj, download);
                // Once an upgrade is cancelled the request is still built, but it is never sent.
                if (AppConstant.isCancelRequested != AppConstant.CANCEL_STATE.CANCELLED) {
                    CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext()).send(request);
                    Log.i("Dongle Request ", AppUtility.ByteArraytoHexString(request));
                }
                // Compares only the low eight bits. When they are 0xFF (255, 511 and so on), the
                // counter restarts at 0, and for ordinary commands the step below makes it 1.
                // Traced: a request sent with 255 leaves the counter at 1.
                if ((byte) (AppConstant.Request_Major_Seq) == (byte) 255) {
                    AppConstant.Request_Major_Seq = 0;
                }
                // The four upgrade commands do not advance the major sequence, so every packet of
                // one upgrade shares a major number and only the minor numbers differ. The counter
                // moves on for an upgrade when the cancel reply arrives or when a failure is
                // handled.
                if (commandID != AppConstant.UPGRADE_START_COMMAND_ID && commandID != AppConstant.UPGRADE_HEADER_COMMAND_ID && commandID != AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID && commandID != AppConstant.UPGRADE_COMPLETE_COMMAND_ID) {
                    AppConstant.Request_Major_Seq = AppConstant.Request_Major_Seq + 1;
                }
            }

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - createRequestAndSend", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Returns false when no cancel is pending. Otherwise it busy-waits on the shared cancel state
     * until the reply handler or the UI settles it, then returns true.
     */
    private boolean waitForCancelReq() {
        // NONE means nothing to wait for. Any state other than NONE or REQUESTED, such as
        // WAITING_FOR_RESPONSE, also returns false at the end without waiting.
        if (AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.NONE)) {
            return false;
        } else if (AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.REQUESTED)) {
            AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.WAITING_FOR_RESPONSE;
            boolean done = false;
            while (!done) {
                // NONE: the screen has already taken the answer and reset the state.
                done = AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.REJECTED) || AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.CANCELLED)
                        || AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.NONE);
            }
            // True only tells the caller that a wait took place. The caller checks the final state
            // itself to see whether the cancel was accepted.
            return true;
        }
        return false;
    }

    /**
     * Delegates to the shared CCDTBluetoothManager instance, so the answer reflects the link state
     * at the moment of the call.
     */
    public static boolean isServiceAvailable() {
        return CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext()).isServiceAvailable();
    }


    /**
     * Decodes a subscribe or periodic reply against currentReqParams and the "subscribedata"
     * definitions in CCDT_SubscribeData.json. If currentReqParams belongs to a different request
     * than the reply, the decoded string is built from the wrong parameters.
     */
    private String decodeResponse(byte[] response) {
        return CCDTReqAndResUtility.subscribeDecodedValue(
                currentReqParams,
                "CCDT_SubscribeData.json",
                response,
                "subscribedata");
    }

    public static String getConnectedDeviceName() {
        return CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext()).getConnectedDeviceName();
    }

    /**
     * Dispatches on the command ID to the matching CCDTReqAndResUtility builder, passes the result
     * through CRC.CalcCRC and logs the final bytes to the app log file under a category per
     * command. The meaning of respondReqID depends on the command: for a subscribe it is the
     * parameter count, for fault paging it is the fault set number, and for unsubscribe it is the
     * saved subscription ID.
     */
    private byte[] createNewRequest(int commandID, int majSeqVal, int minorSeqVal, int sessionReqID, int period, int seedKeyVal, int respondReqID, ArrayList<Object> registersObj, ArrayList<Object> registerValuesObj, byte[] downloadObj) {
        // Returned unchanged, as an empty array, for an unknown command and for an unsubscribe
        // after a non-periodic subscribe. Callers send whatever is returned.
        byte[] bytes = {};
        switch (commandID) {
            case AppConstant.SESSION_COMMAND_ID: {
                // A session request carries only the command, the two sequence numbers and the
                // session value. Its reply starts the chain that leads to the access level
                // request.
                bytes = CCDTReqAndResUtility.sessionRequestSetValue(commandID, majSeqVal, minorSeqVal, sessionReqID);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Subscribe", "Session Request", CCDTDiagApp.getAppContext());
                break;
            }

            case AppConstant.ACCESSLEVEL_COMMAND_ID: {
                // The access level request carries the seed key saved from the session reply, and
                // the builder also receives the app context.
                bytes = CCDTReqAndResUtility.createAccessLevelRequest(commandID, majSeqVal, minorSeqVal, sessionReqID, seedKeyVal, CCDTDiagApp.getAppContext());
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Subscribe", "Accesslevel Request", CCDTDiagApp.getAppContext());
                break;
            }

            case AppConstant.SUBSCRIBE_COMMAND_ID: {
                // The subscribe log label includes "ResponseFor", which shows in the log file
                // which screen's data the request was for.
                bytes = CCDTReqAndResUtility.createSubscribeRequest(commandID, majSeqVal, minorSeqVal, sessionReqID, period, respondReqID, registersObj);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Subscribe", "Subscribe Request " + PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext()), CCDTDiagApp.getAppContext());
                break;
            }

            case AppConstant.UNSUBSCRIBE_COMMAND_ID: {
                Log.i("unsubscribe", "CCDTREQRES - before isPrevOnePeriodicReq");
                // isPrevOnePeriodicReq is true only after a periodic subscribe or periodic data
                // frame, so an unsubscribe is built only when there is a periodic stream to stop.
                if (AppConstant.isPrevOnePeriodicReq) {
                    Log.i("unsubscribe", "CCDTREQRES - after isPrevOnePeriodicReq");
                    bytes = CCDTReqAndResUtility.createUnsubscribeRequest(commandID, majSeqVal, minorSeqVal, sessionReqID, respondReqID);
                    bytes = CRC.CalcCRC(bytes);
                    FileWrite.Log(bytes, "Log File", "UnSubscribe", "Unsubscribe Request", CCDTDiagApp.getAppContext());
                }
                break;
            }

            case AppConstant.FAULTLIST_ALL_COMMAND_ID: {
                // registerValuesObj carries the 0x1E entry added by processResponse, and
                // respondReqID carries the number of the fault set being requested.
                bytes = CCDTReqAndResUtility.createFaultListRequest(commandID, majSeqVal, minorSeqVal, sessionReqID, respondReqID, registerValuesObj);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Fault", "Fault List Request", CCDTDiagApp.getAppContext());
                break;
            }

            case AppConstant.FAULTLIST_SINCE_RESET_COMMAND_ID: {
                bytes = CCDTReqAndResUtility.createFaultSinceResetRequest(commandID, majSeqVal, minorSeqVal, sessionReqID, respondReqID, registerValuesObj);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Fault", "Fault Since Reset Request", CCDTDiagApp.getAppContext());
                break;
            }

            case AppConstant.FAULT_ATTRIBUTE_COMMAND_ID:
                // The fault attribute request sends only sequence numbers, the session and
                // respondReqID. The register lists are not used here.
                bytes = CCDTReqAndResUtility.createFaultListAttribute(commandID, majSeqVal, minorSeqVal, sessionReqID, respondReqID);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Fault", "Fault List Attribute Request", CCDTDiagApp.getAppContext());
                break;

            case AppConstant.FAULT_SNAPSHOT_LIST_COMMAND_ID: {
                // The snapshot list request needs only the sequence numbers and session. Its reply
                // is decoded into time pairs in processResponse.
                bytes = CCDTReqAndResUtility.createFaultSnapshotListRequest(commandID, majSeqVal, minorSeqVal, sessionReqID);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Fault", "Fault Snapshot Log Request", CCDTDiagApp.getAppContext());
                break;
            }

            case AppConstant.WRITE_REQUEST_COMMAND_ID: {
                // The only builder that takes both register IDs and the values to write. Its reply
                // is routed by the "ResponseFor" preference.
                bytes = CCDTReqAndResUtility.writeRequest(commandID, majSeqVal, minorSeqVal, sessionReqID, respondReqID, registersObj, registerValuesObj);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Write", "Write Request", CCDTDiagApp.getAppContext());
                break;
            }

            // fault snapshot request
            case AppConstant.FAULT_SNAPSHOT_COMMAND_ID: {
                bytes = CCDTReqAndResUtility.createFaultSnapshotRequest(commandID, majSeqVal, minorSeqVal, sessionReqID, respondReqID);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Fault", "Fault Snapshot Request", CCDTDiagApp.getAppContext());
                break;
            }
            // Upgrade start and upgrade cancel use the same builder. The command ID passed in is
            // what tells the two frames apart.
            case AppConstant.UPGRADE_START_COMMAND_ID: {
                // upgrade initiate request
                bytes = CCDTReqAndResUtility.upgradeInitiateOrCancelDownload(commandID, majSeqVal, minorSeqVal, sessionReqID);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Upgrade", "Upgrade Initiate Request", CCDTDiagApp.getAppContext());
                break;
            }
            case AppConstant.UPGRADE_HEADER_COMMAND_ID: {
                // upgrade header request
                bytes = CCDTReqAndResUtility.upgradeDownloadHeader(commandID, majSeqVal, minorSeqVal, sessionReqID);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Upgrade", "Upgrade Header Request", CCDTDiagApp.getAppContext());
                break;
            }
            case AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID: {
                // upgrade download request
                bytes = CCDTReqAndResUtility.downloadImage(commandID, majSeqVal, minorSeqVal, sessionReqID, downloadObj);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Upgrade", "Upgrade Download Request", CCDTDiagApp.getAppContext());
                break;
            }
            case AppConstant.UPGRADE_COMPLETE_COMMAND_ID: {
                // upgrade complete request
                bytes = CCDTReqAndResUtility.downloadImageCompleted(commandID, majSeqVal, minorSeqVal, sessionReqID);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Upgrade", "Upgrade Complete Request", CCDTDiagApp.getAppContext());
                break;
            }
            case AppConstant.UPGRADE_CANCEL_COMMAND_ID: {
                // upgrade cancel
                bytes = CCDTReqAndResUtility.upgradeInitiateOrCancelDownload(commandID, majSeqVal, minorSeqVal, sessionReqID);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Upgrade", "Upgrade Cancel Request", CCDTDiagApp.getAppContext());
                break;
            }
            case AppConstant.OTHER_REQUEST_COMMAND_ID: {
                // The periodicity argument is passed to createOtherRequests. Its reply byte 11
                // becomes the PASS_CODE_RESET result.
                bytes = CCDTReqAndResUtility.createOtherRequests(commandID, majSeqVal, minorSeqVal, sessionReqID, respondReqID, period);
                bytes = CRC.CalcCRC(bytes);
                FileWrite.Log(bytes, "Log File", "Write", "Other Requests", CCDTDiagApp.getAppContext());
                break;
            }
            // Unknown commands fall through to the empty array, and nothing is logged for them.
            default: {
                break;
            }
        }
        return bytes;
    }

    /**
     * Handles a frame that passed the length and CRC checks. From the reads in this method: byte 0
     * is the command ID, byte 1 the response code, byte 3 the major sequence, bytes 4–5 the minor
     * sequence with the low byte first, and the payload starts at byte 10. Each branch updates
     * shared state, broadcasts a result or queues the next request in a chain.
     */
    private void processResponse(byte[] responsebytes) {
        try {
            // Car status frames are handled before the sequence fields are read, so they never
            // change the stored response sequence numbers.
            if (responsebytes[0] == AppConstant.CAR_STATUS_COMMAND_ID) {
                // When the vehicle module goes offline, the upgrade state is reset and the version
                // preferences are cleared. clearVersionDetails only clears them when "ResponseFor"
                // is "VersionsID".
                if (responsebytes[10] == AppConstant.VCM_OFFLINE) {
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                    AppConstant.VCM_STATUS_ON = false;
                    clearVersionDetails();
                } else {
                    AppConstant.VCM_STATUS_ON = true;
                }
                Intent carStatusIntent = new Intent("CAR_STATUS");
                carStatusIntent.putExtra("car_status", responsebytes[10]);
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(carStatusIntent);
                return;
            }

            // Periodic subscribe data is dropped while the vehicle module is marked off, so
            // screens get no stale values.
            if (!AppConstant.VCM_STATUS_ON && responsebytes[0] == AppConstant.SUBSCRIBE_PERIODICITY_ID) {
                return;
            }

            byte comID = responsebytes[1];

            // Stored as a signed byte. A major of 0xC8 is kept as -56, and the check below masks
            // it back to 200.
            AppConstant.Response_Major_Seq = responsebytes[3];
            // Example: byte 4 = 0x34 and byte 5 = 0x12 give 0x1234 = 4660. This value becomes the
            // minor number of the next request built by createRequestAndSend.
            AppConstant.Response_Minor_Seq = ((responsebytes[5] & 0xFF) << 8) | (responsebytes[4] & 0xFF);
            String decodedValue = "";
            Intent intent = null;
            switch (comID) {
                case AppConstant.RESPONSE_OK: {
                    AppConstant.VCM_STATUS_ON = true;
                    String response_for = PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext());
                    AppConstant.isPrevOnePeriodicReq = false;

                    // A major byte of 0xFF reads as -1, and it is stored as 0 from here on.
                    if (AppConstant.Response_Major_Seq == -1) {
                        AppConstant.Response_Major_Seq = 0;
                    }

                    // avoid duplicate response read
                    if (responsebytes[0] == AppConstant.SUBSCRIBE_COMMAND_ID || responsebytes[0] == AppConstant.SUBSCRIBE_PERIODICITY_ID) {
                        // Request_Major_Seq has already been advanced after sending, so
                        // subtracting one gives the major of the last ordinary request. For
                        // example, a subscribe sent with 12 leaves the counter at 13, only a reply
                        // carrying 12 passes, and a stale reply carrying 11 is dropped.
                        if ((AppConstant.Response_Major_Seq & 0xFF) != AppConstant.Request_Major_Seq - 1) {
                            return;
                        }
                    }

                    // session sequence
                    if (responsebytes[0] == AppConstant.SESSION_COMMAND_ID) {
                        isSessionCreate = true;
                        // Saves the dongle version, the security version from byte 17 and the seed
                        // key. The access level request and the version checks below read them
                        // back from preferences.
                        String donDongle = CCDTReqAndResUtility.getDongleVersion(responsebytes);
                        byte dongleSecVers = responsebytes[17];
                        PrefManager.setStringDefaults("DongleVersion", donDongle, CCDTDiagApp.getAppContext());
                        PrefManager.setIntDefaults("SecurityVersion", dongleSecVers, CCDTDiagApp.getAppContext());
                        PrefManager.setIntDefaults("SeedKey", CCDTReqAndResUtility.getSeedKeys(responsebytes), CCDTDiagApp.getAppContext());
                        // The extra "NewSeedKey" byte array is stored only when the security
                        // version byte is 1.
                        if (PrefManager.getIntDefault("SecurityVersion", CCDTDiagApp.getAppContext()) == 1) {
                            PrefManager.setByteArrDefaults("NewSeedKey", CCDTReqAndResUtility.getFinalSeedKey(responsebytes), CCDTDiagApp.getAppContext());
                        }
                        // Called directly on the reply thread rather than queued on the worker, so
                        // the access level request goes out at once with the sequence numbers just
                        // taken from this reply.
                        createRequestAndSend(AppConstant.ACCESSLEVEL_COMMAND_ID, AppConstant.Response_Minor_Seq, AppConstant.AccessLevel_Session_ID, 0, PrefManager.getIntDefault("SeedKey", CCDTDiagApp.getAppContext()), 0, new ArrayList(), new ArrayList(), new byte[0], "Subscribe", "Access Level Request");
                        return;
                    }

                    if (responsebytes[0] == AppConstant.ACCESSLEVEL_COMMAND_ID) {
                        // Bytes 30–31 become "SessionID", which every later request reads through
                        // PrefManager. A session change therefore affects all requests queued
                        // after this point.
                        PrefManager.setIntDefaults("SessionID", AppUtility.twoBytesToInt(Arrays.copyOfRange(responsebytes, 30, 32)), CCDTDiagApp.getAppContext());
                        isAccessLevel = true;

                        // Bytes 26–27 hold the dongle hardware version, kept in
                        // AppConstant.dongleHwVersion.
                        byte[] dongleHardwarevers = Arrays.copyOfRange(responsebytes, 26, 28);
                        AppConstant.dongleHwVersion = AppUtility.twoBytesToInt(dongleHardwarevers);

                        PrefManager.setBooleanDefaults("isDetachedDongle", false, CCDTDiagApp.getAppContext());
                        // When VersionCompare returns 2 for the saved dongle version against
                        // DONGLEDETACHVERSION, the dongle is flagged as detached,
                        // LOW_END_DONGLE_DETECTED is broadcast and the chain stops. Otherwise the
                        // chain goes on to the versions subscribe.
                        if (AppUtility.VersionCompare(PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext()), AppConstant.DONGLEDETACHVERSION) == 2) {
                            PrefManager.setBooleanDefaults("isDetachedDongle", true, CCDTDiagApp.getAppContext());
                            Intent allowVersionAckIntent = new Intent("LOW_END_DONGLE_DETECTED");
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(allowVersionAckIntent);
                            return;
                        }

                        // Queues the versions subscribe, which also sets "ResponseFor" to
                        // "VersionsID" so its reply is routed below.
                        setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, "VersionsID", 0, "", "");
                        return;
                    }

                    if (responsebytes[0] == AppConstant.SUBSCRIBE_COMMAND_ID) {
                        String responseFOr = PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext());
                        // Byte 11 equal to 0x02 marks a periodic subscription. Only then will
                        // createNewRequest build a real unsubscribe later.
                        AppConstant.isPrevOnePeriodicReq = responsebytes[11] == 0x02 ? true : false;

                        // Active fault replies are decoded with decodeActiveFaultsRes further
                        // down, so decodeResponse is skipped for them.
                        if (!responseFOr.equals("ActiveFault")) {
                            decodedValue = decodeResponse(responsebytes);
                        }
                        // In a subscribe reply the subscription ID is at bytes 12–13, while in
                        // periodic data it is at bytes 10–11. It is saved for the next
                        // unsubscribe.
                        int subResID = AppUtility.twoBytesToInt(Arrays.copyOfRange(responsebytes, 12, 14));
                        PrefManager.setIntDefaults("SubscribeReqId", subResID, CCDTDiagApp.getAppContext());
                        // The screen action is chosen by "ResponseFor", not by the frame. If that
                        // preference was changed before this reply arrived, the data goes to the
                        // other screen.
                        switch (responseFOr) {

                            case "ActiveFault": {
                                // Fault data is read from index 12, two bytes later than in
                                // periodic frames. "containsPeriod" set to "No" tells the receiver
                                // this was a one-time reply.
                                ArrayList<Integer> FaultandCounter = CCDTReqAndResUtility.decodeActiveFaultsRes(responsebytes, (byte) 12, (byte) 14);
                                intent = new Intent("ActiveFault");
                                intent.putExtra("activeResponseBytes", CCDTReqAndResUtilities.updateActiveFaults(FaultandCounter));
                                intent.putExtra("containsPeriod", "No");
                                break;
                            }

                            case "VersionsID": {

                                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                                if (!AppConstant.VCM_STATUS_ON) {
                                    AppConstant.VCM_STATUS_ON = true;
                                    Intent vcmIntent = new Intent("VCM_STATUS_UPDATE");
                                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(vcmIntent);
                                    AppConstant.isCartypeEnabled = false;
                                }

                                // The decoded string is transformed by loadVersionResponse before
                                // being broadcast to the versions screen.
                                decodedValue = CCDTReqAndResUtilities.loadVersionResponse(decodedValue, CCDTDiagApp.getAppContext());
                                intent = new Intent("VersionsID");
                                intent.putExtra("responseBytes", decodedValue);
                                break;
                            }

                            case "BMSVersion": {
                                intent = new Intent("BMSVersion");
                                intent.putExtra("responseBytes", decodedValue);
                                break;
                            }

                            case "SpeedConfigID": {
                                intent = new Intent("LOAD_SPEED_CONFIG");
                                intent.putExtra("responseBytes", decodedValue);
                                break;
                            }

                            case "CarTime": {
                                intent = new Intent("LOAD_CAR_TIME_CONFIG");
                                intent.putExtra("responseBytes", decodedValue);
                                break;
                            }

                            // The write-config screen receives a string list made by
                            // loadWriteConfigResponse, not the raw decoded string.
                            case "WriteGeneralId": {
                                intent = new Intent("WriteGeneralId");
                                intent.putStringArrayListExtra("responseBytes", CCDTReqAndResUtilities.loadWriteConfigResponse(decodedValue));
                                break;
                            }

                            case "CustomConfigId": {
                                intent = new Intent("CustomConfigId");
                                intent.putExtra("responseBytes", decodedValue);
                                break;
                            }

                            case "GraphID": {
                                Intent liveViewIntent = new Intent("LIVE_VIEW");
                                liveViewIntent.putExtra("responseBytes", GraphDataManager.loadGraphValueAndType(decodedValue));
                                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(liveViewIntent);
                                // graph data is also sent on as ECU data
                            }
                            // Every ECU page shares one "ECU" action, and extractEcuData picks the
                            // fields for the page named by "ResponseFor".
                            case "BMSGeneralId":
                            case "BMSAboutId":
                            case "BMSUsageId":
                            case "MCUGeneralId":
                            case "MCUAboutId":
                            case "MCUUsageId":
                            case "VCMGeneralId":
                            case "VCMAboutId":
                            case "VCMSignalsInputId":
                            case "VCMSignalsOutputId":
                            case "CarGeneralId":
                            case "CarAboutId":
                            case "CarConfigurationid":
                            case "CarUsageId":
                            case "FactoryConfiguration":
                            case "EPS": {
                                intent = new Intent("ECU");
                                intent.putExtra("responseBytes", EcuDataManager.extractEcuData(responseFOr, decodedValue));
                                break;
                            }

                            default: {
                                break;
                            }
                        }

                        // A "ResponseFor" value with no case leaves the intent null, so the reply
                        // is consumed without any broadcast.
                        if (intent == null) {
                            return;
                        }

                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                        return;
                    }

                    // An accepted unsubscribe needs no follow-up and is only logged.
                    if (responsebytes[0] == AppConstant.UNSUBSCRIBE_COMMAND_ID) {
                        Log.i("unsubscribe", "onRes");
                        return;
                    }

                    // Setting CANCELLED ends the wait in waitForCancelReq on the worker thread. It
                    // also stops further packets in sendUpgradeDownloadRequest and further sends
                    // in createRequestAndSend.
                    if (responsebytes[0] == AppConstant.UPGRADE_CANCEL_COMMAND_ID) {
                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.CANCELLED;
                        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.CANCELLED;
                        intent = new Intent("UPGRADE_CANCEL_COMMAND_ID");
                        intent.putExtra("cancelAckRes", (int) responsebytes[1]);
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                        // Once the cancel is accepted, the major sequence moves on by one and the
                        // minor restarts at 0. Requests after the upgrade then start from a new
                        // major number.
                        AppConstant.Request_Major_Seq = AppConstant.Request_Major_Seq + 1;
                        AppConstant.Response_Minor_Seq = 0;
                        return;
                    }

                    // Byte 11 equal to 0x01 means success. Any other value is reported to
                    // PASS_CODE_RESET as false.
                    if (responsebytes[0] == AppConstant.OTHER_REQUEST_COMMAND_ID) {
                        boolean value = (responsebytes[11] == 0x01) ? true : false;
                        intent = new Intent("PASS_CODE_RESET");
                        intent.putExtra("action_res", value);
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                        return;
                    }

                    // periodic subscribe data
                    if (responsebytes[0] == AppConstant.SUBSCRIBE_PERIODICITY_ID) {
                        // Marks the stream as periodic, so a later unsubscribe frame is actually
                        // built.
                        AppConstant.isPrevOnePeriodicReq = true;
                        int subResID = AppUtility.twoBytesToInt(Arrays.copyOfRange(responsebytes, 10, 12));
                        PrefManager.setIntDefaults("SubscribeReqId", subResID, CCDTDiagApp.getAppContext());
                        // As with one-time replies, active faults skip the generic decoder and are
                        // read with their own offsets, 10 to 12 here.
                        if (!response_for.equals("ActiveFault")) {
                            decodedValue = decodeResponse(responsebytes);
                        }
                        switch (response_for) {
                            case "ActiveFault": {
                                ArrayList<Integer> FaultandCounter = CCDTReqAndResUtility.decodeActiveFaultsRes(responsebytes, (byte) 10, (byte) 12);
                                intent = new Intent("ActiveFault");
                                intent.putExtra("activeResponseBytes", CCDTReqAndResUtilities.updateActiveFaults(FaultandCounter));
                                intent.putExtra("containsPeriod", "Yes");
                                break;
                            }

                            case "CustomConfigId": {
                                intent = new Intent("CustomConfigId");
                                intent.putExtra("responseBytes", decodedValue);
                                break;
                            }

                            // For periodic graph data only the LIVE_VIEW action is sent. This
                            // differs from the one-time graph reply above, which also goes to the
                            // ECU case.
                            case "GraphID": {
                                intent = new Intent("LIVE_VIEW");
                                intent.putExtra("responseBytes", GraphDataManager.loadGraphValueAndType(decodedValue));
                                break;
                            }

                            case "BMSGeneralId":
                            case "BMSAboutId":
                            case "BMSUsageId":
                            case "MCUGeneralId":
                            case "MCUAboutId":
                            case "MCUUsageId":
                            case "VCMGeneralId":
                            case "VCMAboutId":
                            case "VCMSignalsInputId":
                            case "VCMSignalsOutputId":
                            case "CarGeneralId":
                            case "CarAboutId":
                            case "CarConfigurationid":
                            case "CarUsageId":
                            case "FactoryConfiguration":
                            case "EPS": {
                                intent = new Intent("ECU");
                                intent.putExtra("responseBytes", EcuDataManager.extractEcuData(response_for, decodedValue));
                                break;
                            }

                            default: {
                                break;
                            }
                        }

                        // Periodic data for a "ResponseFor" with no case is dropped without a
                        // broadcast.
                        if (intent == null) {
                            return;
                        }

                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                        return;
                    }

                    // Every other accepted command is dispatched here on byte 0.
                    switch (responsebytes[0]) {
                        // Byte 10 is the number of the fault set carried in this reply.
                        case AppConstant.FAULTLIST_ALL_COMMAND_ID: {
                            int FaultCount = responsebytes[10];
                            ArrayList<FaultDataModel> faultList = CCDTReqAndResUtilities.updateListAllFaults(responsebytes, 6);

                            intent = new Intent("FAULTLIST_ALL_COMMAND_ID");
                            intent.putExtra("faultAllResponseBytes", faultList);
                            intent.putExtra("faultSet", FaultCount);
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                            // Fault lists are paged by set number. A reply for set 3 queues a
                            // request for set 4, and a reply whose set number is above 5 ends the
                            // paging. The queued request goes through the service queue, not
                            // directly.
                            if (FaultCount <= 5) {
                                ArrayList<Object> registersObj = new ArrayList<>();
                                int reg = 0x1E;
                                registersObj.add(reg);
                                CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.FAULTLIST_ALL_COMMAND_ID, 0, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, FaultCount + 1, new ArrayList<>(), registersObj, new byte[0], "", "");
                            }
                            break;
                        }
                        // Paged in the same way as the full fault list, but byte 11 gives the
                        // number of faults in this reply.
                        case AppConstant.FAULTLIST_SINCE_RESET_COMMAND_ID: {
                            int faultCount = responsebytes[10];
                            int noOfFaults = responsebytes[11];
                            ArrayList<FaultDataModel> faultsSinceReset = CCDTReqAndResUtilities.updateListAllFaults(responsebytes, 7);
                            intent = new Intent("FAULTLIST_SINCE_RESET_COMMAND_ID");
                            // Zero faults ends the paging and broadcasts FAULT_LIST_EMPTY instead
                            // of a list.
                            if (noOfFaults > 0) {
                                intent.putExtra("faultSinceResetResponseBytes", faultsSinceReset);
                                intent.putExtra("faultSet", faultCount);
                                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                                if (faultCount <= 5) {
                                    ArrayList<Object> registersObj = new ArrayList<>();
                                    int reg = 0x1E;
                                    registersObj.add(reg);
                                    CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.FAULTLIST_SINCE_RESET_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, faultCount + 1, new ArrayList<>(), registersObj, new byte[0], "", "");
                                }
                            } else {
                                intent = new Intent("FAULT_LIST_EMPTY");
                                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                            }
                            break;
                        }
                        case AppConstant.FAULT_ATTRIBUTE_COMMAND_ID: {
                            // Keeps the bytes from index 10 up to the last two, so the two
                            // trailing bytes of the frame are not decoded as fault data.
                            byte[] truncatedRes = Arrays.copyOfRange(responsebytes, 10, responsebytes.length - 2);
                            ArrayList<FaultDataModel> faultAttrList = CCDTReqAndResUtilities.showFaultListAttribute(truncatedRes);
                            // While "ResponseFor" is "Fault_Attribute_Download", the attributes
                            // are written to a file instead of being broadcast. Byte 10 is passed
                            // as an unsigned count.
                            if (response_for.equals("Fault_Attribute_Download")) {
                                FileWrite.doFaultsDownload(responsebytes[10] & 0xFF, faultAttrList);
                            } else {
                                intent = new Intent("FAULT_ATTRIBUTE_COMMAND_ID");
                                intent.putExtra("responseBytes", faultAttrList);
                                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                            }
                            break;
                        }
                        case AppConstant.FAULT_SNAPSHOT_LIST_COMMAND_ID: {
                            ArrayList<Integer> snapTimeDays = new ArrayList();
                            ArrayList<Integer> snapTimeMs = new ArrayList();
                            HashMap<String, ArrayList<Integer>> snapShotData = new HashMap<>();
                            // Byte 10 gives the snapshot count, and each entry takes 6 bytes from
                            // index 12: 2 bytes of days, then 4 bytes of milliseconds. With a
                            // count of 2, the entries are bytes 12–17 and 18–23.
                            int noOfSnpash = responsebytes[10];
                            int index = 12;
                            for (int i = 0; i < noOfSnpash; i++) {
                                snapTimeDays.add(readTwoBytesAsIntFromGivenIndex(responsebytes, index));
                                snapTimeMs.add(readFourBytesAsIntFromGivenIndex(responsebytes, index + 2));
                                index += 6;
                            }
                            snapShotData.put("SnapShot_Time_Days", snapTimeDays);
                            snapShotData.put("SnapShot_Time_Ms", snapTimeMs);
                            ArrayList<FaultDataModel> faultSnaphotList = CCDTReqAndResUtilities.updateFaultsSnapshotList(snapShotData);
                            intent = new Intent("FAULT_SNAPSHOT_LIST_COMMAND_ID");
                            intent.putExtra("snapshotListResponseBytes", faultSnaphotList);
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);

                            break;
                        }
                        case AppConstant.WRITE_REQUEST_COMMAND_ID: {
                            try {
                                // The reply to a write is routed by the "ResponseFor" preference
                                // saved when the write was queued.
                                String store = PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext());
                                switch (store) {
                                    case "Faults_ClearFaults":
                                    case "Faults_ClearFaultCounts": {
                                        intent = new Intent(store);
                                        intent.putExtra("responseBytes", responsebytes);
                                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                                        break;
                                    }
                                    // After an EPS write, the EPS data is subscribed again as a
                                    // periodic stream so the screen shows the new value.
                                    case "EPS": {
                                        setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, store, AppConstant.PERIODICITY, "", "");
                                        break;
                                    }
                                    case "CarTime": {
                                        setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, store, 0, "", "");
                                        break;
                                    }
                                    // Disabling high speed re-reads the speed configuration and
                                    // sends no validation result.
                                    case "HighSpeedDisable": {
                                        setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, "SpeedConfigID", 0, "", "");
                                        break;
                                    }
                                    case "HighSpeedEnable": {
                                        // Byte 14 is sent to CODE_VALIDATION as the validation
                                        // result before the speed configuration is re-read.
                                        byte responseByte_2 = responsebytes[14];
                                        intent = new Intent("CODE_VALIDATION");
                                        intent.putExtra("responseBytes", (int) responseByte_2);
                                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                                        setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, "SpeedConfigID", 0, "", "");
                                        break;
                                    }

                                    case "BMS Auto Config": {
                                        intent = new Intent("BMS Auto Config");
                                        intent.putExtra("responseBytes", true);
                                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                                        break;
                                    }

                                    case "FinalizeSettings": {
                                        // Byte 10 gives the number of entries. Only loopCount − 1
                                        // status flags are checked, starting at byte 14 and spaced
                                        // 3 bytes apart: with a count of 3, bytes 14 and 17 are
                                        // checked.
                                        byte loopCount = responsebytes[10];
                                        boolean isReset = false;
                                        int startIndex = 14;
                                        for (byte i = 0; i < loopCount - 1; i++) {
                                            byte flag = responsebytes[startIndex];
                                            if (flag != 0x01) {
                                                isReset = true;
                                                break;
                                            }

                                            startIndex = startIndex + 3;
                                        }

                                        // When every flag is 0x01 the versions are subscribed
                                        // again. FINALIZE_VALIDATION is broadcast in both cases,
                                        // carrying whether any flag failed.
                                        if (!isReset) {
                                            AppConstant.versonCheckPopUpShowed = true;
                                            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "VersionsID", 0);
                                            AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                                        }
                                        intent = new Intent("FINALIZE_VALIDATION");
                                        intent.putExtra("responseBytes", isReset);
                                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                                        break;
                                    }

                                    // A successful config write is reported, then the general
                                    // write data is subscribed again so the screen shows the new
                                    // values.
                                    case "WriteConfigReq": {
                                        intent = new Intent("ConfigUpdatedResponse");
                                        intent.putExtra("updatedRes", true);
                                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                                        setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, "WriteGeneralId", 0, "", "");

                                        break;
                                    }

                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - processResponse - " + TAG, CCDTDiagApp.getAppContext());
                            }
                            break;
                        }
                        // Snapshot payloads are cut the same way as fault attributes, dropping the
                        // last two bytes. With "Fault_Attribute_Download" they go to a file
                        // instead of a broadcast.
                        case AppConstant.FAULT_SNAPSHOT_COMMAND_ID: {
                            byte[] truncatedRes = Arrays.copyOfRange(responsebytes, 10, responsebytes.length - 2);
                            ArrayList<FaultDataModel> snapshots = CCDTReqAndResUtilities.showSnapshotList(truncatedRes);
                            if (response_for.equals("Fault_Attribute_Download")) {
                                FileWrite.doSnapshotsDownload(responsebytes[10], snapshots);
                            } else {
                                intent = new Intent("FAULT_SNAPSHOT_COMMAND_ID");
                                intent.putExtra("responseBytes", snapshots);
                                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                            }
                            break;
                        }
                        case AppConstant.UPGRADE_START_COMMAND_ID: {
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.INITIATED;
                            PrefManager.setStringDefaults("ResponseFor", "UPGRADE START", CCDTDiagApp.getAppContext());

                            // An accepted upgrade start leads straight to building and queueing
                            // the header request for the selected file.
                            downloadHeaderOnFileCheck();
                            break;
                        }
                        // Each accepted header or download reply sends exactly one more packet, so
                        // the packets move in step with the dongle's replies.
                        case AppConstant.UPGRADE_HEADER_COMMAND_ID: {
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.RECEIVED_HEADER_RESPONSE;
                            PrefManager.setStringDefaults("ResponseFor", "UPGRADE HEADER", CCDTDiagApp.getAppContext());
                            sendUpgradeDownloadRequest();
                            break;
                        }
                        case AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID: {
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.DOWNLOAD_IMAGE_STATUS;
                            PrefManager.setStringDefaults("ResponseFor", "UPGRADE DOWNLOAD", CCDTDiagApp.getAppContext());
                            sendUpgradeDownloadRequest();
                            break;
                        }
                        case AppConstant.UPGRADE_COMPLETE_COMMAND_ID: {
                            // A completed bridge stage only records that the MCU component was
                            // flashed and broadcasts MCU_BRIDGE_UPGRADE_COMPLETED. The normal
                            // completion path in the else branch is not run for it.
                            if (PrefManager.getStringDefault("MCU_UPGRADE", CCDTDiagApp.getAppContext()).equals("BRIDGE_UPDATE_START")) {
                                PrefManager.setStringDefaults("MCU_UPGRADE", "BRIDGE_UPDATE_STOP", CCDTDiagApp.getAppContext());
                                UpgradeFragment.isMCUComponentFlashed = true;
                                Intent mcuBridgeIntent = new Intent("MCU_BRIDGE_UPGRADE_COMPLETED");
                                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(mcuBridgeIntent);
                            } else {
                                Context context = CCDTDiagApp.getAppContext();
                                // The packet index is reset so the next upgrade starts from chunk
                                // 0.
                                AppConstant.packetnumber = 0;
                                PrefManager.setStringDefaults("ResponseFor", "UPGRADE COMPLETE", context);
                                String fileNameStr = PrefManager.getStringDefault("selectedUpgradeFile", context);
                                if (fileNameStr == null) {
                                    return;
                                }
                                // A file name without a dot makes substring throw. The outer catch
                                // logs it, and no completion broadcast is sent.
                                int idx = fileNameStr.lastIndexOf(".");
                                String fileExtension = fileNameStr.substring(idx);


                                if (fileExtension.equalsIgnoreCase(".c13")) {
                                    // When MCUFilecount is 0, another .c13 image follows: the
                                    // minor sequence is stepped and a new UPGRADE_START is queued.
                                    // Otherwise the MCU component is marked flashed.
                                    if (AppConstant.MCUFilecount == 0) {
                                        AppConstant.Response_Minor_Seq = AppConstant.Response_Minor_Seq + 1;
                                        RequestParams.getRequestParams(context).setRequestParams(AppConstant.UPGRADE_START_COMMAND_ID, "", 0);
                                        AppUtility.sendRequestToService(context);
                                    } else {
                                        UpgradeFragment.isMCUComponentFlashed = true;
                                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.UPGRADE_COMPLETE_RESPONSE;
                                    }
                                } else {
                                    // Other file types complete in one pass. A ".mcu" file also
                                    // marks the MCU component as flashed.
                                    if (fileExtension.equalsIgnoreCase(".mcu")) {
                                        UpgradeFragment.isMCUComponentFlashed = true;
                                    }

                                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.UPGRADE_COMPLETE_RESPONSE;
                                }
                                // The downloaded upgrade file under /bin/download/ is cleared once
                                // completion is handled.
                                FileWrite.clearFile("/bin/download/" + fileNameStr);
                                final Intent upgradeCompleted = new Intent("UPGRADE_COMPLETE_COMMAND_ID");
                                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(upgradeCompleted);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // Progress, status and retry reports are decoded by ecuUpgradeProgressToUI.
                case AppConstant.IMAGE_UPGRADE_IN_PROGRESS: {
                    ecuUpgradeProgressToUI(responsebytes);
                    break;
                }
                // Only a subscribe reply also resets the upgrade state and clears the version
                // details. For every command, the vehicle module is marked off, an unsubscribe is
                // requested and CAR_STATUS is broadcast with status 2.
                case AppConstant.DIAGNOSTIC_SESSION_NOT_WORKING_OR_CAR_NOT_CONNECTED: {
                    if (responsebytes[0] == AppConstant.SUBSCRIBE_COMMAND_ID) {
                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                        clearVersionDetails();
                    }
                    AppConstant.VCM_STATUS_ON = false;
                    AppUtility.sendUnsubscribeRequest();
                    intent = new Intent("CAR_STATUS");
                    intent.putExtra("car_status", (byte) 2);
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                    break;
                }
                // Session errors only reset the upgrade state. No screen is told and no request is
                // queued.
                case AppConstant.INVALID_SESSION_RESPONSE:
                case AppConstant.INCORRECT_SESSION_RESPONSE: {
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                    break;
                }
                // Handles any other response code, which is a rejection of some kind. Write,
                // upgrade header, upgrade complete and cancel replies have their own handling.
                // Everything else falls to the generic failure path at the end.
                default: {
                    if (responsebytes[0] == AppConstant.WRITE_REQUEST_COMMAND_ID) {
                        String store = PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext());
                        if ("HighSpeedEnable".equals(store)) {
                            intent = new Intent("CODE_VALIDATION");
                            // For a high-speed enable, the rejection code itself is sent as the
                            // validation result, and the speed configuration is re-read.
                            intent.putExtra("responseBytes", (int) comID);
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                            setRequestParameters(AppConstant.SUBSCRIBE_COMMAND_ID, "SpeedConfigID", 0, "", "");
                        } else if ("WriteConfigReq".equals(store)) {
                            intent = new Intent("ConfigUpdatedResponse");
                            intent.putExtra("updatedRes", false);
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                        }
                        return;
                    }

                    // upgrade header NACK
                    if (responsebytes[0] == AppConstant.UPGRADE_HEADER_COMMAND_ID) {
                        // The NACK reason is at bytes 10–11 with the low byte first, and it is
                        // published to the upgrade screen through UpgradeFragment.nackVal.
                        int nackId = ((responsebytes[11] & 0xFF) << 8) | (responsebytes[10] & 0xFF);
                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NACK_RESPONSE;
                        UpgradeFragment.nackVal = nackId;
                        // Dropping the local image before the broadcast means
                        // sendUpgradeDownloadRequest sends nothing more. The flow jumps straight
                        // to the complete request below.
                        if (nackId == AppConstant.DONGLE_HAS_IMAGE_COPY) {
                            AppConstant.totalUpgradeImage = null;
                        }
                        intent = new Intent("NACKResponse");
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                        if (nackId == AppConstant.DONGLE_HAS_IMAGE_COPY) {
                            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_COMPLETE_COMMAND_ID, "", 0);
                            AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                        } else if (nackId == AppConstant.REQUESTED_VERSION_EXISTS) {
                            // When the requested version already exists, the downloaded file is
                            // cleared and nothing more is queued.
                            FileWrite.clearFile("/bin/download/" + PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext()));
                        } else if (nackId == AppConstant.HIGHER_VERSION_ALREADY_AVAILABLE) {
                            // For this reason the packets already prepared are sent anyway,
                            // starting from the current packet index.
                            sendUpgradeDownloadRequest();
                        }
                        return;
                    }

                    // An error code on an upgrade complete reply can carry progress or status
                    // data, so it goes through the progress decoder.
                    if (responsebytes[0] == AppConstant.UPGRADE_COMPLETE_COMMAND_ID) {
                        ecuUpgradeProgressToUI(responsebytes);
                        return;
                    }

                    // REJECTED ends the wait in waitForCancelReq, but unlike CANCELLED it does not
                    // stop the packet flow.
                    if (responsebytes[0] == AppConstant.UPGRADE_CANCEL_COMMAND_ID) {
                        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.REJECTED;
                        intent = new Intent("UPGRADE_CANCEL_COMMAND_ID");
                        intent.putExtra("cancelAckRes", (int) responsebytes[1]);
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                        return;
                    }

                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.RESPONSE_FAIL;
                    // A failed reply still uses up its sequence number, so the counter moves on
                    // for the next request.
                    AppConstant.Request_Major_Seq = AppConstant.Request_Major_Seq + 1;
                    intent = new Intent("ResponseFailure");
                    // The settings key is the code as a signed decimal string: 0x05 gives "5" and
                    // 0x85 gives "-123".
                    String responsefromSett = AppUtility.SettingsKeyValue("Response", "" + comID);
                    if (responsebytes[0] == AppConstant.FAULT_ATTRIBUTE_COMMAND_ID) {
                        // Toasts have to be shown from a looper thread, so they are posted to the
                        // main-thread handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtility.showToastAtCenter(R.string.fault_id_not_found, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                            }
                        });
                    } else {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtility.showToastAtCenter(-1, responsefromSett, Toast.LENGTH_SHORT, Gravity.CENTER);
                            }
                        });
                    }
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                    break;
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - processResponse - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Maps the raw 0–99 progress of two back-to-back images onto a single 0–100 bar. Whether the
     * first image has ended is kept in the "isFirstImageEnded" preference. Traced: first image at
     * 40 gives 20 and at 99 gives 49; second image at 30 gives 65 and at 99 gives 100.
     */
    private int getPercentageValueFromProgress(int totalImages, int progress) {
        int finalPercentVal = progress;
        // With a total of 0 images the raw progress is returned unchanged.
        if (totalImages == 0) {
            return finalPercentVal;
        }

        // progress saved before the service was destroyed: a lower progress now means the first image has ended
        SharedPreferences prefs = CCDTDiagApp.getAppContext().getSharedPreferences("upgradeProgressTemp", MODE_PRIVATE);
        // -1 means no progress was saved. downloadHeaderOnFileCheck writes -1 whenever a new .c13
        // sequence starts.
        int valToUse = -1;
        if (prefs.contains("progPercentBeforeAppKilled")) {
            valToUse = prefs.getInt("progPercentBeforeAppKilled", -1);
        }
        // A saved value from 0 to 99 is compared with the new report. A drop, for example from 80
        // to 10, means the first image ended while the service was down, so the result is (10 +
        // 100) / 2 = 55.
        if (valToUse != -1 && valToUse <= 99) {
            if (progress < valToUse) {
                PrefManager.setBooleanDefaults("isFirstImageEnded", true, CCDTDiagApp.getAppContext());
            }
        }

        // The flag is set on reaching 99, but that call still returns 99 / 2 = 49. Later calls are
        // counted as the second image.
        if (!PrefManager.getBooleanDefault("isFirstImageEnded", CCDTDiagApp.getAppContext())) {  //first image
            if (progress == 99) {
                PrefManager.setBooleanDefaults("isFirstImageEnded", true, CCDTDiagApp.getAppContext());
            }
        } else {
            //second image
            if (progress == 99) {
                // Adding 101 at 99 makes the final value 200 / 2 = 100, so the bar reaches its
                // end.
                progress += 101;
            } else {
                progress += 100;
            }
        }
        finalPercentVal = progress / 2;

        return finalPercentVal;
    }

    /**
     * Decodes upgrade status frames by the status ID at bytes 10–11, low byte first. It stores or
     * broadcasts progress, generic status, termination, retry or NACK details for the upgrade
     * screen.
     */
    private void ecuUpgradeProgressToUI(byte[] responsebytes) {
        try {
            int common_id = ((responsebytes[11] & 0xFF) << 8) | (responsebytes[10] & 0xFF);

            if (common_id == AppConstant.ECU_UPGRADE_PROGRESS_PERCENTAGE) {
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.ECU_PROGRESS;
                // The progress value is at bytes 12–13, low byte first. For example, 0x2A and 0x00
                // give 42.
                progVal = ((responsebytes[13] & 0XFF) << 8) | (responsebytes[12] & 0XFF);

                // The total image count is read once and then cached in totImages.
                if (totImages == -1) {
                    totImages = PrefManager.getIntDefault("totalImages", CCDTDiagApp.getAppContext());
                }

                String selectedFileName = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());

                // With no selected file name the percentage is not stored, but ECU_PROGRESS is
                // still broadcast. Receivers then read whatever value was stored before.
                if (selectedFileName != null) {
                    if (selectedFileName.toLowerCase().contains("mcu")) {
                        String bridgeFlashStatus = PrefManager.getStringDefault("MCU_UPGRADE", CCDTDiagApp.getAppContext());
                        // During either bridge stage the raw value is shown. Only the actual MCU
                        // images are merged into a two-image percentage.
                        if (bridgeFlashStatus.equals("BRIDGE_UPDATE_START") || bridgeFlashStatus.equals("BRIDGE_UPDATE_START_ACTUAL")) {
                            PrefManager.setIntDefaults("progressPercentageValue", progVal, CCDTDiagApp.getAppContext());
                        } else {
                            int processedProgVal = getPercentageValueFromProgress(totImages, progVal);
                            PrefManager.setIntDefaults("progressPercentageValue", processedProgVal, CCDTDiagApp.getAppContext());
                        }
                    } else {
                        PrefManager.setIntDefaults("progressPercentageValue", progVal, CCDTDiagApp.getAppContext());
                    }
                }

                // Every branch writes the status ID to UpgradeFragment.nackVal, which the upgrade
                // screen reads to tell the report types apart.
                UpgradeFragment.nackVal = common_id;
                Intent ecuUpgrade = new Intent("ECU_PROGRESS");
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(ecuUpgrade);
            } else if (common_id == AppConstant.GENERIC_STATUS) { // generic upgrade status
                Intent ecuUpgrade = new Intent("ECU_PROGRESS");
                byte generic_stat_code = responsebytes[12];
                byte generic_stat_ecu = responsebytes[13];
                try {
                    if (responsebytes.length >= 18) {
                        byte[] arrByte = Arrays.copyOfRange(responsebytes, 14, 18);
                        int arrInt = AppUtility.FourbyteArraytoInt(arrByte);
                        ecuUpgrade.putExtra("generic_stat_data_1", arrInt);
                    }
                } catch (Exception e) {
                    FileWrite.Log("generic_stat_data_1 -> " + e.getMessage(), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                }
                UpgradeFragment.nackVal = common_id;
                ecuUpgrade.putExtra("generic_stat_ecu", (int) generic_stat_ecu);
                ecuUpgrade.putExtra("generic_stat_code", (int) generic_stat_code);
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(ecuUpgrade);
            } else if (common_id == AppConstant.UPGRADE_TERMINATED) {
                Intent ecuUpgrade = new Intent("NACKResponse");
                byte error_code_1 = responsebytes[12];
                byte error_code_2 = responsebytes[13];

                // The extra error value is read from bytes 14–17 but only when the frame has at
                // least 20 bytes.
                if (responsebytes.length >= 20) {
                    byte[] arrByte = Arrays.copyOfRange(responsebytes, 14, 18);
                    int arrInt = AppUtility.FourbyteArraytoInt(arrByte);
                    ecuUpgrade.putExtra("error_code_3", arrInt);
                }

                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NACK_RESPONSE;
                UpgradeFragment.nackVal = common_id;

                ecuUpgrade.putExtra("error_code_1", (int) error_code_1);
                ecuUpgrade.putExtra("error_code_2", (int) error_code_2);
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(ecuUpgrade);
            } else if (common_id == AppConstant.RETRY_STATUS) {
                // ecu upgrade progress retry
                Intent ecuUpgrade = new Intent("ECU_PROGRESS");
                byte ecu_id = responsebytes[12];
                byte retry_count = responsebytes[13];
                byte max_retry = responsebytes[14];
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NACK_RESPONSE;
                UpgradeFragment.nackVal = common_id;
                ecuUpgrade.putExtra("ecu_id", (int) ecu_id);
                ecuUpgrade.putExtra("retry_count", (int) retry_count);
                ecuUpgrade.putExtra("max_retry", (int) max_retry);
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(ecuUpgrade);
            } else if (responsebytes[0] == AppConstant.SUBSCRIBE_COMMAND_ID && responsebytes[1] == AppConstant.IMAGE_UPGRADE_IN_PROGRESS) {
                return; // no NACK for this response
            } else {
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NACK_RESPONSE;
                UpgradeFragment.nackVal = common_id;
                Intent nack = new Intent("NACKResponse");
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(nack);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - ecuUpgradeProgressToUI - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Blanks the cached vehicle and version strings, but only while "ResponseFor" is "VersionsID".
     * Any other value leaves them unchanged.
     */
    private void clearVersionDetails() {
        Context context = CCDTDiagApp.getAppContext();
        String responsefor = PrefManager.getStringDefault("ResponseFor", context);

        if ("VersionsID".equals(responsefor)) {
            PrefManager.setStringDefaults("MCUVersion", "", context);
            PrefManager.setStringDefaults("CarSerialNo", "", context);
            PrefManager.setStringDefaults("VehicleTime", "", context);
            PrefManager.setStringDefaults("VcmSerialNumber", "", context);
            PrefManager.setStringDefaults("finalVersionString", "", context);
            PrefManager.setStringDefaults("BMSVersion", "", context);
            PrefManager.setStringDefaults("VCMVersion", "", context);
            PrefManager.setStringDefaults("VehicleType", "", context);
        }
    }


    /**
     * Entry point for every frame from the dongle, called by CCDTBluetoothManager. It runs the
     * length check, the CRC check and the protocol error codes before processResponse sees the
     * frame. Exceptions, including those from a frame too short to index, are logged and the frame
     * is dropped.
     */
    public void onDataReceived(byte[] responseBytes) {
        try {

            FileWrite.Log(responseBytes, "Log File", "Subscribe", "CCDT Response", CCDTDiagApp.getAppContext());
            Log.i("Dongle Response ", AppUtility.ByteArraytoHexString(responseBytes));
            // Frames shorter than 12 bytes are reported as failures, using byte 0 as the command
            // ID. An empty array throws on that read and is only logged.
            if (responseBytes.length < 12) {
                cleanAppFromResponseFailure(responseBytes[0]);
                return;
            } else {
                byte response_command_id = responseBytes[0];
                boolean isContentOK = false;
                // check for CRC failure
                int payloadLength = ((responseBytes[9] & 0xFF) << 8) | (responseBytes[8] & 0xFF);
                // The declared payload length is read from bytes 8–9, low byte first, and 12 bytes
                // are added for the rest of the frame. A payload of 6 gives an 18-byte span to
                // validate.
                int dataLen = payloadLength + 12;
                // Bytes after the declared length are left out of the CRC check. If the frame is
                // shorter than declared, copyOfRange pads the copy with zeros, and the CRC then
                // fails.
                byte[] data = Arrays.copyOfRange(responseBytes, 0, dataLen);
                isContentOK = CRC.CRCValidation(data);

                // For download replies only, the CRC result is replaced with OK when
                // VersionCompare between FIXED_CRC_DONGLEVERSION and the saved dongle version
                // returns neither 2 nor 0.
                if (response_command_id == AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID) {
                    if (AppUtility.VersionCompare(AppConstant.FIXED_CRC_DONGLEVERSION, PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext())) != 2 && AppUtility.VersionCompare(AppConstant.FIXED_CRC_DONGLEVERSION, PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext())) != 0) {
                        isContentOK = true;
                    }
                }

                // A CRC failure runs the failure path, which for upgrade commands queues an
                // upgrade cancel.
                if (isContentOK == false) {
                    cleanAppFromResponseFailure(responseBytes[0]);
                    return;
                }

                // Byte 1 is the response code. Three protocol errors are handled here, and every
                // other code, including OK, goes on to processResponse.
                byte FailedResponseCode = responseBytes[1];
                switch (FailedResponseCode) {

                    case AppConstant.INCORRECT_MESSAGE_SEQUENCE:
                        if (responseBytes[0] == AppConstant.SUBSCRIBE_COMMAND_ID) {
                            // A sequence error on a subscribe is retried after taking on the
                            // dongle's sequence numbers from this frame. The same "ResponseFor" is
                            // requested again, with byte 11 passed as the periodicity.
                            if (retryCount < AppConstant.REQUEST_RETRY_COUNT) {
                                AppConstant.Response_Major_Seq = responseBytes[3];
                                AppConstant.Response_Minor_Seq = ((responseBytes[5] & 0xFF) << 8) | (responseBytes[4] & 0xFF);
                                String responseFor = PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext());
                                RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, responseFor, responseBytes[11]);
                                AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                                FileWrite.Log(new byte[0], "Log File", "Subscribe", "Resending Request Again", CCDTDiagApp.getAppContext());
                                retryCount = retryCount + 1;
                                return;
                            }
                            // After three resends the request is reported as failed, and the next
                            // request gets its own three.
                            retryCount = 0;
                            cleanAppFromResponseFailure(responseBytes[0]);
                        } else if (AppConstant.UNSUBSCRIBE_COMMAND_ID == responseBytes[0]) {
                            return;
                        } else {
                            // For any other command, a sequence error shows a short toast on the
                            // main thread and is then reported as a failure.
                            handler.post(new
                                                 Runnable() {
                                                     @Override
                                                     public void run() {
                                                         AppUtility.showToastAtCenter(R.string.invalidMessageSequence, "", AppConstant.TOAST_VERY_SHORT, Gravity.CENTER);
                                                     }
                                                 });
                            cleanAppFromResponseFailure(responseBytes[0]);
                        }
                        break;
                    // A wrong parameter count is shown to the user and then reported as a failure
                    // through the same path.
                    case AppConstant.INVALID_PARAMETER_COUNT:
                        handler.post(new
                                             Runnable() {
                                                 @Override
                                                 public void run() {
                                                     AppUtility.showToastAtCenter(R.string.invalidParameterCount, "", AppConstant.TOAST_VERY_SHORT, Gravity.CENTER);
                                                 }
                                             });
                        cleanAppFromResponseFailure(responseBytes[0]);
                        break;
                    // An unknown command ID is handled in the same way: a toast, then the failure
                    // path.
                    case AppConstant.INCORRECT_COMMAND_ID:

                        handler.post(new
                                             Runnable() {
                                                 @Override
                                                 public void run() {
                                                     AppUtility.showToastAtCenter(R.string.incorrectCommandId, "", AppConstant.TOAST_VERY_SHORT, Gravity.CENTER);
                                                 }
                                             });
                        cleanAppFromResponseFailure(responseBytes[0]);
                        break;
                    // Any subscribe that reaches this point resets the retry budget, so the next
                    // sequence error starts counting again from zero.
                    default:
                        if (responseBytes[0] == AppConstant.SUBSCRIBE_COMMAND_ID) retryCount = 0;
                        processResponse(responseBytes);
                        break;
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onDataReceived - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Advances the request sequence and reports a failed reply. For the four upgrade commands it
     * queues an upgrade cancel instead of reporting.
     */
    private void cleanAppFromResponseFailure(byte commandId) {
        try {
            AppConstant.Request_Major_Seq = AppConstant.Request_Major_Seq + 1;

            if (commandId == AppConstant.UPGRADE_HEADER_COMMAND_ID || commandId == AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID || commandId == AppConstant.UPGRADE_COMPLETE_COMMAND_ID || commandId == AppConstant.UPGRADE_START_COMMAND_ID) {
                // REQUESTED is set before the cancel is queued, so sendUpgradeDownloadRequest
                // keeps sending packets until the dongle confirms. createRequestAndSend then sets
                // the same state again and waits on it.
                AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.REQUESTED;
                RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_CANCEL_COMMAND_ID, "", 0);
                AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
            } else if (commandId == AppConstant.UPGRADE_CANCEL_COMMAND_ID) {
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.RESPONSE_FAIL;
                Intent upgEnd = new Intent("ResponseFailure");
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(upgEnd);
            } else {
                Intent intent = new Intent("ResponseFailure");
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - cleanAppFromResponseFailure - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Queues a subscribe for one of five named data groups: VersionsID, CarTime, SpeedConfigID,
     * WriteGeneralId or EPS. Any other name does nothing. It sets "ResponseFor" and
     * currentReqParams first, so the reply is routed and decoded for this group.
     */
    private void setRequestParameters(int commandId, String respondReqID, int period, String mode, String sType) {
        try {
            ArrayList registersObj = new ArrayList<>();
            int reg = 0x1E;
            registersObj.add(reg);
            int i = -1;

            switch (respondReqID) {
                case "VersionsID":
                    i = 0;
                    break;

                case "CarTime":
                    i = 1;
                    break;

                case "SpeedConfigID":
                    i = 2;
                    break;

                case "WriteGeneralId":
                    i = 3;
                    break;
                case "EPS":
                    i = 4;
                    break;
            }

            switch (i) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    // "ResponseFor" is written before the parameter lookup, so it changes even
                    // when no request is sent because the group has no parameters.
                    PrefManager.setStringDefaults("ResponseFor", respondReqID, CCDTDiagApp.getAppContext());
                    ArrayList<Object> parameterIds = null;

                    // The parameter ID map is loaded from DiagAppUI-DataIDMap.json the first time
                    // it is needed, when it is still empty.
                    if (AppConstant.hmParameterID.size() == 0) {
                        InitializeConstantVariable.CarDetails("DiagAppUI-DataIDMap.json");
                    }

                    if (AppConstant.hmParameterID.containsKey(respondReqID)) {
                        parameterIds = AppConstant.hmParameterID.get(respondReqID);
                        // The decoder's parameter list is updated only when the group is found in
                        // the map. Otherwise the previous list stays in place.
                        currentReqParams = parameterIds;
                    }

                    // The request goes through the service queue with minor 1 and the parameter
                    // count as its id. The period decides whether the dongle streams the data
                    // periodically.
                    if (parameterIds != null && parameterIds.size() > 0) {
                        CCDTDiagApp.startIntentServiceWithGivenExtras(commandId, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), period, 0, parameterIds.size(), parameterIds, new ArrayList<>(), new byte[0], mode, sType);
                    }
                }
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - setRequestParameters - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Copies two bytes from startIndex, and AppUtility.twoBytesToInt decides their byte order. At
     * least two bytes must remain from startIndex, or the read throws.
     */
    private int readTwoBytesAsIntFromGivenIndex(byte[] arrByte, int startIndex) {
        byte twoBytes[] = new byte[2];
        twoBytes[0] = arrByte[startIndex];
        twoBytes[1] = arrByte[startIndex + 1];
        return AppUtility.twoBytesToInt(twoBytes);
    }

    /**
     * Copies four bytes from startIndex into AppUtility.FourbyteArraytoInt. At least four bytes
     * must remain from startIndex.
     */
    private int readFourBytesAsIntFromGivenIndex(byte[] arrByte, int startIndex) {
        byte fourBytes[] = new byte[4];
        fourBytes[0] = arrByte[startIndex];
        fourBytes[1] = arrByte[startIndex + 1];
        fourBytes[2] = arrByte[startIndex + 2];
        fourBytes[3] = arrByte[startIndex + 3];
        return AppUtility.FourbyteArraytoInt(fourBytes);
    }

    /**
     * Sends the next upgrade chunk, or the complete request once every chunk has been sent.
     * AppConstant.packetnumber is the index of the next chunk. With 3 chunks, calls send chunks 0,
     * 1 and 2, and the fourth call finds 3 == 3 and queues completion.
     */
    public static void sendUpgradeDownloadRequest() {
        try {
            if (AppConstant.totalUpgradeImage != null) {

                // Status 1 tells the screen the transfer has finished before the complete request
                // is queued.
                if (AppConstant.totalUpgradeImage.length == AppConstant.packetnumber) {
                    Intent intent = new Intent("DOWNLOAD_IMAGE_STATUS");
                    intent.putExtra("packetTransferStatus", 1);
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                    RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_COMPLETE_COMMAND_ID, "", 0);
                    AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                } else {
                    // After a confirmed cancel no chunk is sent and the index is left where it
                    // was.
                    if (AppConstant.isCancelRequested != AppConstant.CANCEL_STATE.CANCELLED) {
                        eachPacketUpgrade(AppConstant.packetnumber);
                        AppConstant.packetnumber = AppConstant.packetnumber + 1;
                    }
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - sendUpgradeDownloadRequest - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Queues one download request carrying the chunk at the given index, and reports the count
     * sent so far to the upgrade screen.
     */
    private static void eachPacketUpgrade(int packetnumber) {
        try {
            if (AppConstant.totalUpgradeImage != null) {
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.DOWNLOAD_IMAGE_STATUS;
                // transferredPackets is counted from 1, so the screen shows 1 while chunk 0 is
                // being sent.
                UpgradeFragment.transferredPackets = packetnumber + 1;
                Intent intent = new Intent("DOWNLOAD_IMAGE_STATUS");
                intent.putExtra("packetTransferStatus", 0);
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);

                // An index past the end only updates the screen, and nothing is queued.
                if (packetnumber < AppConstant.totalUpgradeImage.length) {
                    byte[] rowbytes = AppConstant.totalUpgradeImage[packetnumber];

                    ArrayList<Object> registers = new ArrayList<>();
                    ArrayList<Object> registervalues = new ArrayList<>();
                    // The chunk goes in the "download" extra, and the minor number is the one from
                    // the last reply.
                    CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.UPGRADE_DOWNLOAD_COMMAND_ID, AppConstant.Response_Minor_Seq, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, registers.size(), registers, registervalues, rowbytes, "Subscribe", "Upgrade Download Request");
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - eachPacketUpgrade - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Prepares the header for the selected upgrade file according to its extension. It fills the
     * AppConstant image fields (type, size, CRC, version, start address, vendor, format), splits
     * the data into chunks of the "packet maximum size" setting and queues the header request. An
     * unrecognised extension does nothing, and a name without a dot throws in substring, which is
     * logged.
     */
    private void downloadHeaderOnFileCheck() throws Exception {
        try {
            // Twenty zero bytes are used as the software version for types that do not supply one.
            byte[] soft_ver = new byte[20];
            Context context = CCDTDiagApp.getAppContext();
            String fileNameStr = PrefManager.getStringDefault("selectedUpgradeFile", context);
            String mcuUpgrade = PrefManager.getStringDefault("MCU_UPGRADE", context);
            if (fileNameStr == null || fileNameStr.isEmpty()) {
                return;
            }
            int idx = fileNameStr.lastIndexOf(".");
            String fileExtension = fileNameStr.substring(idx);

            // While a bridge update is running, the bundled bridge image is always used, whatever
            // the selected file's extension.
            if (mcuUpgrade.equals("BRIDGE_UPDATE_START"))
                fileExtension = ".mcu";

            switch (fileExtension) {
                case ".bin": {
                    byte[] fileData = FileWrite.BintoBytes(fileNameStr);
                    if (fileData.length > 2) {
                        AppConstant.imagetype = 1;
                        // A .bin file keeps its image size in bytes 2–5. The CRC and software
                        // version come from AppUtility helpers, and the start address is zero.
                        byte[] bytes = Arrays.copyOfRange(fileData, 2, 6);
                        AppConstant.imagesize = AppUtility.FourbyteArraytoInt(bytes);
                        byte[] crcbyte = AppUtility.copyTwoArrayCopyOfRange(fileData);
                        AppConstant.imagecrc = crcbyte;
                        byte[] softwareBytes = AppUtility.copyLastThreeWithoutCRC(fileData);
                        byte[] finalsoftware_ver = AppUtility.threeByteConvertintoTwentyByte(softwareBytes);
                        AppConstant.imagesoftwareversion = finalsoftware_ver;
                        AppConstant.imagestartaddress = new byte[]{0x00, 0x00, 0x00, 0x00};
                        // The chunk size comes from the "Others" settings group. If that setting
                        // is not a number, parseInt throws and no header is queued.
                        byte[][] chunkbyte = AppUtility.bytesplit(fileData,
                                Integer.parseInt(AppUtility.SettingsKeyValue("Others", "packet maximum size")));
                        AppConstant.totalUpgradeImage = chunkbyte;
                        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_HEADER_COMMAND_ID, "", 0);
                        AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                    }
                    break;
                }
                // A .hex file is decrypted with the key string, using a second file named with a
                // "test" suffix. If decryption fails or returns no data, FILE_CORRUPTED is
                // broadcast.
                case ".hex": {
                    String path = "/bin/download/" + fileNameStr;
                    File inFile = new File(context.getFilesDir(), path);
                    String path2 = "/bin/download/" + fileNameStr + "test";
                    File outFile = new File(context.getFilesDir(), path2);
                    String key = "YOUR_16_CHAR_KEY";
                    //decrypted data is converted to byte array
                    byte[] fileData = CryptoUtils.decrypt(key, inFile, outFile);
                    // The CRC covers the decrypted data, and bytesplitForHex also receives the app
                    // context.
                    if (fileData != null && fileData.length > 0) {
                        AppConstant.imagesoftwareversion = soft_ver;
                        AppConstant.vendorid = 1;
                        AppConstant.imageformat = 0;
                        AppConstant.imagetype = 6;
                        byte[] crc = CRC.calcCRCWithOutAll(fileData);
                        AppConstant.imagecrc = crc;

                        byte[][] chunkbyte = AppUtility.bytesplitForHex(fileData,
                                Integer.parseInt(AppUtility.SettingsKeyValue("Others", "packet maximum size")), context);
                        AppConstant.totalUpgradeImage = chunkbyte;
                        AppConstant.imagestartaddress = AppUtility.bigIntToByteArray(0);
                        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_HEADER_COMMAND_ID, "", 0);
                        AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                    } else {
                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.FILE_CORRUPTED;
                        Intent intent = new Intent("FILE_CORRUPTED");
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                    }
                    break;
                }
                // Groups from an earlier parse are cleared first, so that parsing this file does
                // not add to them.
                case ".mot": {
                    if (AppConstant.ccdtPacket.Groups.size() > 0) {
                        AppConstant.ccdtPacket.Groups.clear();
                    }

                    // The packets for a parsed .mot file come from getPacketsForMotOrHex. The
                    // start address comes from the parser, and the image type is 3 when the name
                    // contains "bms" and 2 when it contains "vcm".
                    if (AppConstant.ccdtPacket.ParseFileFromDownload(fileNameStr)) {
                        byte[] fileData = CCDTReqAndResUtility.getPacketsForMotOrHex();
                        if (AppUtility.containsIgnoreCase(fileNameStr, "bms")) {
                            AppConstant.imagetype = 3;
                        } else if (AppUtility.containsIgnoreCase(fileNameStr, "vcm")) {
                            AppConstant.imagetype = 2;
                        }
                        AppConstant.imagesoftwareversion = soft_ver;
                        AppConstant.vendorid = 1;
                        AppConstant.imageformat = 0;
                        AppConstant.imagesize = fileData.length;
                        byte[] crc = CRC.calcCRCWithOutAll(fileData);
                        AppConstant.imagecrc = crc;
                        byte[][] chunkbyte = AppUtility.bytesplit(fileData,
                                Integer.parseInt(AppUtility.SettingsKeyValue("Others", "packet maximum size")));
                        AppConstant.totalUpgradeImage = chunkbyte;
                        AppConstant.imagestartaddress = AppUtility.bigIntToByteArray(AppConstant.ccdtPacket.StartAddress);
                        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_HEADER_COMMAND_ID, "", 0);
                        AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                    } else {
                        Intent intent = new Intent("FILE_CORRUPTED");
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                    }
                    break;
                }
                case ".c13": {
                    byte[] fileData;
                    C13Parser.C13FileStruct c13Data = null;
                    // A single selected MCU file always uses the image stored under key 2004, with
                    // image type 4.
                    if (AppConstant.mcuSelectedFiles != null && AppConstant.mcuSelectedFiles.size() == 1) {
                        AppConstant.imagetype = 4;
                        c13Data = AppConstant.mcuSelectedFiles.get(2004);
                    } else if (AppConstant.mcuSelectedFiles != null && AppConstant.mcuSelectedFiles.size() > 0 && AppConstant.MCUFilecount < AppConstant.mcuSelectedFiles.size()) {
                        // With several MCU files, each pass counts one more image and saves the
                        // count as "totalImages". It also resets the first-image flags and the
                        // saved progress, so getPercentageValueFromProgress starts again.
                        AppConstant.MCUFilecount++;
                        PrefManager.setIntDefaults("totalImages", AppConstant.MCUFilecount, CCDTDiagApp.getAppContext());
                        PrefManager.setBooleanDefaults("isFirstImageStarted", false, CCDTDiagApp.getAppContext());
                        PrefManager.setBooleanDefaults("isFirstImageEnded", false, CCDTDiagApp.getAppContext());
                        SharedPreferences prefs = CCDTDiagApp.getAppContext().getSharedPreferences("upgradeProgressTemp", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("progPercentBeforeAppKilled", -1);
                        editor.apply();
                        // The image is picked by the count: 0 selects the key 2003 image with type
                        // 5, and any other count selects key 2004 with type 4.
                        if (AppConstant.MCUFilecount == 0) {
                            AppConstant.imagetype = 5;
                            c13Data = AppConstant.mcuSelectedFiles.get(2003);
                        } else {
                            AppConstant.imagetype = 4;
                            c13Data = AppConstant.mcuSelectedFiles.get(2004);
                        }
                    }
                    // When neither selection rule matches, c13Data is still null and
                    // requireNonNull throws. The outer catch logs it, and no header is sent.
                    fileData = Objects.requireNonNull(c13Data).Data;
                    // The MCU software version is taken from preferences. If conversion fails, the
                    // twenty zero bytes are kept and the header still goes out.
                    try {
                        String mcuVerStr = PrefManager.getStringDefault("SELECTED_FILE_MCU_SW_VERSION", CCDTDiagApp.getAppContext());
                        soft_ver = AppUtility.convertVersionToByteArr(mcuVerStr);
                    } catch (Exception e) {
                        FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File",
                                "Subscribe", "Exception - on c13 SW version", CCDTDiagApp.getAppContext());
                    }
                    AppConstant.imagesoftwareversion = soft_ver;
                    AppConstant.vendorid = 1;
                    // .c13 images are the only type here sent with image format 1, and their start
                    // address is the parsed Offset.
                    AppConstant.imageformat = 1;
                    AppConstant.imagesize = fileData.length;
                    byte[] crc = CRC.calcCRCWithOutAll(fileData);
                    AppConstant.imagecrc = crc;
                    byte[][] chunkbyte = AppUtility.bytesplit(fileData,
                            Integer.parseInt(AppUtility.SettingsKeyValue("Others", "packet maximum size")));
                    AppConstant.totalUpgradeImage = chunkbyte;
                    AppConstant.imagestartaddress = AppUtility.bigIntToByteArray(c13Data.Offset);
                    RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_HEADER_COMMAND_ID, "", 0);
                    AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                    break;
                }
                case ".mcu": {
                    // The bundled bridge image is loaded first and used as it is while
                    // "MCU_UPGRADE" is "BRIDGE_UPDATE_START".
                    String mcuBridgeFlashingJson = FileWrite.loadJSONFromAssetCommon("mcu_bridge_flash.mcu");

                    // Outside the bridge stage, the selected .mcu file is decrypted to JSON and
                    // used instead. "MCU_UPGRADE" is set to "BRIDGE_UPDATE_START_ACTUAL", which
                    // ecuUpgradeProgressToUI reads to show raw progress.
                    if (!mcuUpgrade.equals("BRIDGE_UPDATE_START")) {
                        String path = "/bin/download/" + fileNameStr;
                        File inFile = new File(context.getFilesDir(), path);
                        String path2 = "/bin/download/" + fileNameStr + "test";
                        File outFile = new File(context.getFilesDir(), path2);
                        String key = "YOUR_16_CHAR_KEY";
                        //decrypted json
                        String mcuDecryptData = CryptoUtils.deCryptJson(key, inFile, outFile);
                        mcuBridgeFlashingJson = mcuDecryptData;
                        PrefManager.setStringDefaults("MCU_UPGRADE", "BRIDGE_UPDATE_START_ACTUAL", CCDTDiagApp.getAppContext());
                    }

                    JSONObject mcuObject = null;
                    try {
                        JSONObject mcuJson = new JSONObject(mcuBridgeFlashingJson);
                        // All header values are read from the "CCDT-MCU" object. Invalid JSON
                        // leaves mcuObject null and leads to FILE_CORRUPTED.
                        mcuObject = mcuJson.getJSONObject("CCDT-MCU");
                    } catch (JSONException e) {
                        Log.d("Error", e.toString());
                    }

                    if (mcuObject != null) {
                        try {
                            AppConstant.imagetype = 8;
                            AppConstant.fileCount = Byte.parseByte(mcuObject.getString("File Count"));
                            AppConstant.osFileType = Byte.parseByte(mcuObject.getString("OS File Type"));
                            AppConstant.vclFileType = Byte.parseByte(mcuObject.getString("VCL File Type"));
                            AppConstant.osFileSize = AppUtility.bigIntToByteArray(Integer.parseInt(mcuObject.getString("OS File Size")));
                            AppConstant.vclFileSize = AppUtility.bigIntToByteArray(Integer.parseInt(mcuObject.getString("VCL File Size")));
                            AppConstant.osStartAddress = AppUtility.bigIntToByteArray(Integer.parseInt(mcuObject.getString("OS Start Address")));
                            AppConstant.vclStartAddress = AppUtility.bigIntToByteArray(Integer.parseInt(mcuObject.getString("VCL Start Address")));

                            // The version field is filled with two zero blocks of 4 bytes,
                            // followed by the OS size, the VCL size and the VCL start address.
                            AppConstant.imagesoftwareversion = AppUtility.combineFiveByteArray(new byte[]{0x00, 0x00, 0x00, 0x00}, new byte[]{0x00, 0x00, 0x00, 0x00}, AppConstant.osFileSize, AppConstant.vclFileSize, AppConstant.vclStartAddress);

                            AppConstant.vendorid = 1;
                            AppConstant.imageformat = 0;
                            AppConstant.imagesize = Integer.parseInt(mcuObject.getString("Image Size"));
                            String imgBytesAsStr = mcuObject.getString("Image Bytes");
                            byte[] fileData = AppUtility.getByteArrFromString(imgBytesAsStr);
                            // Any missing key or number that fails to parse, from here back to the
                            // type fields, is caught below and reported as FILE_CORRUPTED.
                            byte[][] chunkbyte = AppUtility.bytesplit(fileData, Integer.parseInt(AppUtility.SettingsKeyValue("Others", "packet maximum size")));
                            AppConstant.totalUpgradeImage = chunkbyte;
                            AppConstant.imagestartaddress = AppUtility.bigIntToByteArray(0);
                            AppConstant.imagecrc = CRC.calcCRCWithOutAll(fileData);
                            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_HEADER_COMMAND_ID, "", 0);
                            AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                        } catch (Exception e) {
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.FILE_CORRUPTED;
                            Intent intent = new Intent("FILE_CORRUPTED");
                            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                        }
                    } else {
                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.FILE_CORRUPTED;
                        Intent intent = new Intent("FILE_CORRUPTED");
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                    }
                    break;
                }
                // An .inv file follows the same decrypt, CRC and split steps as .hex, with image
                // type 7. Empty or failed decryption is reported as FILE_CORRUPTED.
                case ".inv": {
                    String path = "/bin/download/" + fileNameStr;
                    File inFile = new File(context.getFilesDir(), path);
                    String path2 = "/bin/download/" + fileNameStr + "test";
                    File outFile = new File(context.getFilesDir(), path2);
                    String key = "YOUR_16_CHAR_KEY";
                    //decrypted data is converted to byte array
                    byte[] fileData = CryptoUtils.decrypt(key, inFile, outFile);
                    if (fileData != null && fileData.length > 0) {
                        AppConstant.imagesoftwareversion = soft_ver;
                        AppConstant.vendorid = 1;
                        AppConstant.imageformat = 0;
                        AppConstant.imagetype = 7;
                        byte[] crc = CRC.calcCRCWithOutAll(fileData);
                        AppConstant.imagecrc = crc;
                        byte[][] chunkbyte = AppUtility.bytesplitForHex(fileData, Integer.parseInt(AppUtility.SettingsKeyValue("Others", "packet maximum size")), context);
                        AppConstant.totalUpgradeImage = chunkbyte;
                        AppConstant.imagestartaddress = AppUtility.bigIntToByteArray(0);
                        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_HEADER_COMMAND_ID, "", 0);
                        AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                    } else {
                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.FILE_CORRUPTED;
                        Intent intent = new Intent("FILE_CORRUPTED");
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - downloadHeaderOnFileCheck - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * File observer events are received but ignored, so the observer started in onCreate has no
     * effect on the service.
     */
    @Override
    public void onEvent(int event, File file) {
        // Do nothing
    }
}
