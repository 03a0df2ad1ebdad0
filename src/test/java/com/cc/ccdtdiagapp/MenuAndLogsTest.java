/*
 * Tests the overflow menus and the app's logs. It covers the version toasts, sharing log files as
 * encrypted copies ending in _ccdt, clearing the logs, the update check when no store is present,
 * the default uncaught-exception handler and logging of an ECU value that cannot be shown. Menus
 * are driven through the latest PopupMenu's performIdentifierAction, and the log dialog through
 * its ListView and positive button. decrypt reverses the copy format so a test can compare the
 * shared text with what was written.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.cc.ccdtdiagapp.ui.ConnectActivity;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.AndroidHost;
import standin.NewProcessRunner;

@RunWith(NewProcessRunner.class)
public class MenuAndLogsTest {
    /** The handler the app installed when it started, before the host glue replaces it. */
    private final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final AndroidHost host = new AndroidHost();

    /** Opens the ⋮ menu behind the button and picks an item; the menu is returned. */
    private PopupMenu menu(int button, int item) {
        host.screen().findViewById(button).performClick();
        host.settle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(item, 0);
        host.settle();
        return menu;
    }

    private void log(String path, String text) throws Exception {
        // Files.write creates no parent folders, so the subscribe or upgrade folder must already
        // exist, which starting or connecting the app provides.
        Files.write(new File(host.app.getFilesDir(), path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The log dialog's rows; the row at position is chosen (the first is already) and Share pressed. */
    private String shareLog(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            rows.append(list.getItemAtPosition(i)).append(' ');
        }
        if (position > 0) {
            list.performItemClick(list.getChildAt(position), position, position);
        }
        host.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        return rows.toString().trim();
    }

    private Intent shared() {
        Intent chooser = host.systemIntents.get(host.systemIntents.size() - 1);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The first 16 bytes are the IV and the rest is AES/CBC ciphertext with PKCS5 padding under
     * the fixed 16-byte key. A wrong key or IV makes doFinal throw on bad padding.
     */
    private static String decrypt(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("LOG_KEY_16_BYTES".getBytes(), "AES"), new IvParameterSpec(bytes, 0, 16));
        return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
    }

    @Test
    public void theMenusShowTheAppDongleAndBluetoothFirmwareVersions() {
        host.startApp();
        PopupMenu menu = menu(R.id.menubtn, R.id.action_settings);
        assertEquals("App version: 2.8.29", ShadowToast.getTextOfLatestToast());
        // Before a dongle is connected the dongle and Bluetooth firmware items are hidden; after
        // connecting they show the versions read from the dongle.
        assertFalse(menu.getMenu().findItem(R.id.action_dongle).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.action_btfw).isVisible());

        host.tapRowAndConfirm();
        menu(R.id.buttonthreedot, R.id.action_dongle);
        assertEquals("Dongle version: 1.8.16", ShadowToast.getTextOfLatestToast());
        menu(R.id.buttonthreedot, R.id.action_btfw);
        assertEquals("Bluetooth firmware version: 3", ShadowToast.getTextOfLatestToast());
        menu(R.id.buttonthreedot, R.id.action_settings);
        assertEquals("App version: 2.8.29", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareALogSendsItsEncryptedCopyToTheChooser() throws Exception {
        host.startApp();
        // With the diagnostic log removed only UpgradeLog is offered, and position 0 is already
        // chosen.
        new File(host.app.getFilesDir(), "subscribe/DiagAppLog.txt").delete();
        log("upgrade/UpgradeLog.txt", "upgrade step 1");
        host.setOnline(true);
        menu(R.id.menubtn, R.id.action_share);
        assertEquals("UpgradeLog", shareLog(0));
        Intent share = shared();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The stream is the encrypted _ccdt copy beside the original, and it decrypts back to the
        // written text.
        assertEquals("content://com.cc.ccdtdiagapp.provider/upgrade/UpgradeLog_ccdt.txt", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("upgrade step 1", decrypt(new File(host.app.getFilesDir(), "upgrade/UpgradeLog_ccdt.txt")).trim());
    }

    @Test
    public void bothLogsOfferAllWhichSharesBothCopiesAndOfflineNothingIsShared() throws Exception {
        host.connect();
        log("subscribe/DiagAppLog.txt", "diag line\n");
        log("upgrade/UpgradeLog.txt", "upgrade line");
        host.setOnline(false);
        menu(R.id.buttonthreedot, R.id.action_share);
        // With two logs the dialog adds "All" at position 2. Offline, choosing it only toasts and
        // nothing is shared.
        assertEquals("DiagAppLog UpgradeLog All", shareLog(2));
        assertEquals(host.app.getString(R.string.sharingWithOutInternet), ShadowToast.getTextOfLatestToast());

        host.setOnline(true);
        menu(R.id.buttonthreedot, R.id.action_share);
        shareLog(2);
        Intent share = shared();
        // All shares both copies in one ACTION_SEND_MULTIPLE, diagnostic first. The diagnostic
        // copy is checked only by prefix, since lines may have been added after the test wrote it.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(Arrays.asList(Uri.parse("content://com.cc.ccdtdiagapp.provider/subscribe/DiagAppLog_ccdt.txt"),
                Uri.parse("content://com.cc.ccdtdiagapp.provider/upgrade/UpgradeLog_ccdt.txt")), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(decrypt(new File(host.app.getFilesDir(), "subscribe/DiagAppLog_ccdt.txt")).startsWith("diag line"));
        assertEquals("upgrade line", decrypt(new File(host.app.getFilesDir(), "upgrade/UpgradeLog_ccdt.txt")));
    }

    @Test
    public void clearAllLogsAfterTheWarningLeavesNoLogToShare() throws Exception {
        host.startApp();
        log("subscribe/DiagAppLog.txt", "diag line");
        log("upgrade/UpgradeLog.txt", "upgrade line");
        menu(R.id.menubtn, R.id.action_clear);
        // answerDialog returns the warning's text and confirms it, which empties both log folders.
        assertEquals(host.app.getString(R.string.alert_clear_log_files), host.answerDialog(true));
        assertEquals(0, new File(host.app.getFilesDir(), "subscribe").list().length);
        assertEquals(0, new File(host.app.getFilesDir(), "upgrade").list().length);

        menu(R.id.menubtn, R.id.action_share);
        assertEquals(host.app.getString(R.string.fileNotfound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoStoreTheUpdateCheckLetsTheAppGoOnWithoutAnUpdate() {
        ConnectActivity connect = (ConnectActivity) host.startApp();
        host.leaveAndReturn();
        // Leaving and returning launches no update flow, the connect screen stays, and connecting
        // still reaches HomePage with no crash recorded.
        assertEquals(null, shadowOf(connect).getLastIntentSenderRequest());
        assertEquals(connect, host.screen());
        assertEquals(HomePage.class, host.tapRowAndConfirm().getClass());
        assertTrue(host.crashes.isEmpty());
    }

    @Test
    public void anUncaughtExceptionIsLoggedAndSchedulesARestartBeforeTheExit() throws Exception {
        host.startApp();
        // The handler is called directly rather than by throwing, so the test can inspect what it
        // left behind.
        appHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String log = new String(Files.readAllBytes(new File(host.app.getFilesDir(), "subscribe/DiagAppLog.txt").toPath()));
        assertTrue(log, log.contains("UncaughtException\tboom"));
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, restart.getType());
        // A one-shot RTC alarm 100 ms after the current clock is set to restart MainActivity as a
        // new task on top of a cleared stack.
        assertEquals(ShadowSystem.currentTimeMillis() + 100, restart.getTriggerAtMs());
        Intent intent = shadowOf(restart.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
    }

    @Test
    public void anEcuValueThatCannotBeShownIsLoggedToTheSharedAppLog() throws Exception {
        // 0xFFFFFFFF cannot be shown, so opening the MCU second tab writes one log file in the
        // shared Download/CCDT/Log/AppLog folder.
        host.dongle.values.put("MCU SW OS", 0xFFFFFFFFL);
        host.connect().findViewById(R.id.btnMCU).performClick();
        host.settle();
        TabLayout tabs = host.screen().findViewById(R.id.simpleTabLayout);
        tabs.getTabAt(1).select();
        host.settle();
        File[] logs = new File(Environment.getExternalStorageDirectory(), "Download/CCDT/Log/AppLog").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.startsWith("EcuData : MCU"));

        // A value that can be shown, after reselecting the tab, is recorded in the same file as
        // the quoted decimal 4294967294.
        host.dongle.values.put("MCU SW OS", 0xFFFFFFFEL);
        tabs.getTabAt(0).select();
        host.settle();
        tabs.getTabAt(1).select();
        host.settle();
        log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("\"4294967294\""));
    }
}
