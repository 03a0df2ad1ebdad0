package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cc.ccdtdiagapp.R;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;


import com.cc.ccdtdiagapp.ui.MainActivity;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Host glue for Robolectric, which records startService but runs no service: it keeps one
 * CCDTReqAndRespManager built by Robolectric, hands it each intent the app starts, and destroys
 * it when it stops itself, as Android would. settle() lets the app, the service's threads and the
 * stand-in device run until nothing moves.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInDongle dongle = new StandInDongle(app);
    /** Uncaught exceptions of the app's threads, which the app's own handler would end the process on. */
    public final List<Throwable> crashes = new ArrayList<>();
    /** Intents for screens of other apps and of the system, which are not run here. */
    public final List<Intent> systemIntents = new ArrayList<>();
    private ServiceController<CCDTReqAndRespManager> service;
    private int startId;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public AndroidHost() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public CCDTReqAndRespManager service() {
        return service == null ? null : service.get();
    }

    private boolean pumpServices() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean busy = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(CCDTReqAndRespManager.class, intent).create();
            }
            // The value onStartCommand returns is ignored, as no process is ever killed here for
            // Android to restart the service by it.
            service.get().onStartCommand(intent, 0, ++startId);
            busy = true;
        }
        boolean stopped = shadowApp.getNextStoppedService() != null;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
            busy = true;
        }
        return busy;
    }

    /** The screen on top, as the user sees it. */
    public Activity screen() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** The screens in the stack, the one in front last. */
    public List<Activity> stack() {
        List<Activity> stack = new ArrayList<>();
        screens.forEach(screen -> stack.add(screen.get()));
        return stack;
    }

    /**
     * Starts the app from its launcher and grants the permissions it asks for, as a user would:
     * the first screen after that is returned.
     */
    public Activity startApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        // Only the last permission request is answered, and always with every permission granted,
        // where Android shows the user a dialog for it.
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        settle();
        return screen();
    }

    /** Starts the app and connects to the stand-in as a user would: its row, then Ok. */
    public Activity connect() {
        startApp();
        return tapRowAndConfirm();
    }

    /** On the connect screen: taps the first row and confirms with Ok. */
    public Activity tapRowAndConfirm() {
        shadowOf((ListView) screen().findViewById(R.id.list)).performItemClick(0);
        settle();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        return screen();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest platform or androidx alert dialog. */
    public void pressDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        settle();
    }

    /** Clicks Ok (or Cancel) on the latest of the app's own alert dialogs, and returns its message. */
    public String answerDialog(boolean ok) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.ccdt_alert_sub_title)).getText().toString().trim();
        dialog.findViewById(ok ? R.id.ccdt_alert_sure : R.id.ccdt_alert_cancel).performClick();
        settle();
        return message;
    }

    /** The phone's network: Wi-Fi on, or no network that reaches the internet. */
    public void setOnline(boolean online) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        // Offline, the active network stays in place, only with no transport, where Android would
        // report no active network at all.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Back on the screen on top. */
    public void pressBack() {
        screen().onBackPressed();
        settle();
    }

    /** The user leaves the app (Home) and comes back to the same screen. */
    public void leaveAndReturn() {
        ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
        // Unlike Android after onStop, this stub never calls onSaveInstanceState here.
        top.pause().stop();
        settle();
        top.restart().start().resume();
        settle();
    }

    /**
     * Starts each activity the app started, pausing the one below and destroying finished ones; a
     * singleTask screen already in the stack is brought to the front instead, as Android does.
     */
    private boolean pumpScreens() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                systemIntents.add(intent); // another app's screen, such as the share chooser
                continue;
            }
            Class<? extends Activity> screenClass;
            int launchMode;
            try {
                screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            busy = true;
            int existing = screens.size() - 1;
            // Intent flags such as FLAG_ACTIVITY_CLEAR_TOP are never read and singleTask is the
            // only launch mode honoured, so any other start makes a new instance.
            while (existing >= 0 && (launchMode != ActivityInfo.LAUNCH_SINGLE_TASK || screens.get(existing).get().getClass() != screenClass)) {
                existing--;
            }
            if (existing >= 0) { // a singleTask screen in the stack: the ones above it finish, it gets the intent
                ActivityController<? extends Activity> screen = screens.get(existing);
                boolean inFront = existing == screens.size() - 1;
                for (int i = existing + 1; i < screens.size(); i++) {
                    screens.get(i).get().finish();
                }
                if (inFront) {
                    screen.pause();
                }
                screen.newIntent(intent);
                if (inFront) {
                    screen.resume();
                }
                continue;
            }
            ActivityController<? extends Activity> top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
            if (top != null && !top.get().isFinishing()) {
                // The screen below is paused and stopped before the new one is created, where
                // Android stops it only after the new one has resumed.
                top.pause().stop();
            }
            screens.add(Robolectric.buildActivity(screenClass, intent).setup());
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (screen.get().isFinishing()) {
                screens.remove(i);
                if (i == screens.size() && i > 0) {
                    // The screen beneath is started, without onRestart, and resumed before the
                    // finishing one is paused, the reverse of Android's order.
                    screens.get(i - 1).start().resume();
                }
                screen.pause().stop().destroy();
                busy = true;
            }
        }
        return busy;
    }

    /** Runs the main looper, the service and the device until nothing has moved for a while. */
    public void settle() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        int quiet = 0;
        for (int round = 0; round < 1000 && quiet < 8; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pumpServices() | pumpScreens() | dongle.poll() | dongle.answering() | appThreadsRunning();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True while a thread of this app, other than this one, runs the app's code, such as a service request. */
    private static boolean appThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            if (thread.getKey() == Thread.currentThread() || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)
                    || thread.getKey().getContextClassLoader() != Thread.currentThread().getContextClassLoader()) {
                continue;
            }
            if (thread.getValue().length == 0) {
                return true; // started, not yet running
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.cc.ccdtdiagapp.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves the app's clock on, for the delays it posts to its main thread. */
    public void later(int seconds) {
        for (int second = 0; second < seconds; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            settle();
        }
    }

    /** Lets time pass on the device and in the app, for streams and delays. */
    public void wait(int millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            pumpServices();
            pumpScreens();
            dongle.poll();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
    }
}
