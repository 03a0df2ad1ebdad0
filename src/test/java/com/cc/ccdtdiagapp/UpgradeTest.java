/*
 * Runs firmware upgrades end to end: openUpgradeList connects, opens the upgrade screen, downloads
 * the package list and returns its radio labels, then upgrade() picks a label and starts it. The
 * host's dongle records each received image in images, with type and bytes, plus every command.
 * Its fields headerNack, ecuError, cancelAccepted and repliesUntilHold steer how it answers, so
 * tests set them before upgrade() and read images and dialogs afterwards. Dialog text is read
 * three ways: the ccdt alert subtitle, Android's message view, or the return value of
 * host.answerDialog.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.ConnectActivity;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import standin.AndroidHost;
import standin.NewProcessRunner;
import standin.StandInDongle;

@RunWith(NewProcessRunner.class)
public class UpgradeTest {
    /**
     * JUnit creates one instance per test method, so every test gets its own host and dongle
     * state.
     */
    private final AndroidHost host = new AndroidHost();

    /**
     * Labels keep the radio group's order, and tests compare them in that order.
     */
    private List<String> openUpgradeList() {
        host.connect().findViewById(R.id.btnUpgrade).performClick();
        host.settle();
        host.screen().findViewById(R.id.btn_fileDownload).performClick();
        host.settle();
        RadioGroup group = host.screen().findViewById(R.id.fileListRadioGroup);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            labels.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    /**
     * Clicks every radio whose text equals the label; an unknown label clicks none, and Upgrade is
     * still pressed with whatever was selected before.
     */
    private void upgrade(String label) {
        RadioGroup group = host.screen().findViewById(R.id.fileListRadioGroup);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(label)) {
                group.getChildAt(i).performClick();
            }
        }
        host.screen().findViewById(R.id.btn_Upgrade).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) host.screen().findViewById(id)).getText().toString();
    }

    /**
     * Reads the trimmed ccdt alert subtitle of the latest dialog; a dialog without that view
     * throws a NullPointerException.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ccdt_alert_sub_title)).getText().toString().trim();
    }

    /**
     * Returns one entry of a package in bin/download, the exact bytes the dongle is expected to
     * receive; an absent entry makes getEntry return null and the read fail.
     */
    private byte[] packaged(String zip, String entry) throws Exception {
        try (ZipFile outer = new ZipFile(new File(host.app.getFilesDir(), "bin/download/" + zip))) {
            return outer.getInputStream(outer.getEntry(entry)).readAllBytes();
        }
    }

    @Test
    public void theListShowsTheModuleVersionsAndThePackagesOfTheCarType() {
        List<String> labels = openUpgradeList();
        // The car reports VCM 6.4.3 and dongle 1.8.16, and the version labels must show them.
        assertEquals("[VCM 6.4.4.zip, MCU 5.9.1.zip, Dongle 1.8.17.zip, BMS 3.0.7.zip, MCU 8.0.4.zip, VCM 6.4.5.zip]", labels.toString());
        assertTrue(text(R.id.lblvcm).contains("6.4.3"));
        assertTrue(text(R.id.lbldongle).contains("1.8.16"));

        // With the car offline, a download asks for the car type through a list dialog; item 1 is
        // picked and confirmed, and that type lists five packages instead of six.
        host.dongle.setCarOnline(false);
        host.settle();
        host.screen().findViewById(R.id.btn_fileDownload).performClick();
        host.settle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        RadioGroup group = host.screen().findViewById(R.id.fileListRadioGroup);
        assertEquals(5, group.getChildCount());
    }

    @Test
    public void theDongleGetsItsWholeImageAndTheAppAsksToRestart() throws Exception {
        openUpgradeList();
        upgrade("Dongle 1.8.17.zip");
        // The dongle image is type 1 and must equal Ccdt_1.8.17.bin from the bundled zip byte for
        // byte.
        StandInDongle.Image image = host.dongle.images.get(0);
        assertEquals(1, image.type);
        assertArrayEquals(packaged("Ccdt_1.8.17.zip", "Ccdt_1.8.17.bin"), image.data.toByteArray());
        assertEquals(host.app.getString(R.string.dongleUpgradeCompleted), dialogMessage());
        // The cancel button's text is empty, so the completion alert offers only the restart.
        assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ccdt_alert_cancel)).getText().toString());
        host.answerDialog(true); // restarts the app: MainActivity, which opens the connect screen
        assertEquals(ConnectActivity.class, host.screen().getClass());
    }

    @Test
    public void ecusAreUpgradedFromMotHexAndInvPackages() {
        openUpgradeList();
        // Each completed upgrade leaves a completion dialog that has to be accepted before the
        // next upgrade can start.
        for (String label : new String[]{"VCM 6.4.4.zip", "BMS 3.0.7.zip", "VCM 6.4.5.zip"}) {
            upgrade(label);
            assertEquals(host.app.getString(R.string.upgradeCompleted), host.answerDialog(true));
        }
        // Three images arrive in list order with types 2, 6 and 7; the BMS bytes include -1 and
        // -128, which are 0xFF and 0x80 as signed Java bytes.
        assertEquals(3, host.dongle.images.size());
        assertEquals(2, host.dongle.images.get(0).type);
        assertEquals(40, host.dongle.images.get(0).data.size());
        assertEquals(6, host.dongle.images.get(1).type);
        assertArrayEquals(new byte[]{1, 2, 3, -1, 16, 32, -128, 127}, host.dongle.images.get(1).data.toByteArray());
        assertEquals(7, host.dongle.images.get(2).type);
    }

    @Test
    public void headerNacksStopContinueOrCompleteTheUpgrade() {
        openUpgradeList();
        // headerNack 25 ends the upgrade with the same-image alert, and no image is sent.
        host.dongle.headerNack = 25;
        upgrade("VCM 6.4.4.zip");
        assertEquals(host.app.getString(R.string.sameImageExists), alertMessage());
        assertTrue(host.dongle.images.isEmpty());
        host.leaveAndReturn(); // the upgrade has ended: no progress comes back with the screen
        assertFalse(lastProgressDialog().isShowing());
        host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        host.dongle.headerNack = 26; // the car holds a newer image: the app sends this one all the same
        upgrade("VCM 6.4.4.zip");
        assertEquals(host.app.getString(R.string.upgradeCompleted), host.answerDialog(true));
        assertEquals(1, host.dongle.images.size());
        assertEquals(40, host.dongle.images.get(0).data.size());

        // With headerNack 28 the upgrade ends with commands 20, 21 and 23, in that order.
        host.dongle.headerNack = 28;
        upgrade("VCM 6.4.5.zip");
        assertEquals(List.of(20, 21, 23), host.dongle.commandsReceived().subList(host.dongle.received.size() - 3, host.dongle.received.size()));
    }

    @Test
    public void anEcuErrorEndsTheUpgradeWithItsCodes() {
        openUpgradeList();
        // Error bytes 3 and 4 appear reversed with a trailing 0, as "Code - 4.3.0", after the text
        // SettingsKeyValue gives for "Download Image" and "35".
        host.dongle.ecuError = new byte[]{3, 4};
        upgrade("VCM 6.4.4.zip");
        assertEquals(AppUtility.SettingsKeyValue("Download Image", "35") + "\nCode - 4.3.0", alertMessage());
        assertTrue(host.dongle.images.isEmpty());
    }

    @Test
    public void aBmsOfOldHardwareOnAVanguardCarIsNotUpgraded() {
        // Hardware 5 with software 309 is refused with the BMS warning naming the hardware
        // version; hardware 9 with software 305 lets the same package through as a type 6 image.
        host.dongle.values.put("Vehicle Configuration", "LTFF");
        host.dongle.values.put("ESS Type", "Vanguard Lithium");
        host.dongle.values.put("Vehicle Type", "ZU");
        host.dongle.values.put("BMS Hardware Version", 5);
        host.dongle.values.put("BMS Software Version", 309);
        openUpgradeList();
        upgrade("BMS 3.0.7.zip");
        assertEquals(host.app.getString(R.string.bmsUpdateWarning), dialogMessage());
        assertTrue(dialogMessage(), dialogMessage().contains("hardware version"));
        assertTrue(host.dongle.images.isEmpty());
        host.answerDialog(true);

        host.dongle.values.put("BMS Hardware Version", 9);
        host.dongle.values.put("BMS Software Version", 305);
        upgrade("BMS 3.0.7.zip");
        assertEquals(6, host.dongle.images.get(0).type);
    }

    @Test
    public void anMcuC13SendsOsThenApplicationThenResetsWithAnNvWrite() {
        openUpgradeList();
        upgrade("MCU 8.0.4.zip");
        // host.later(16) lets the delayed steps run: the first image is type 5 and the second type
        // 4, then 1 is written to VCM NV Memory Write.
        host.later(16);
        assertEquals(2, host.dongle.images.size());
        assertEquals(5, host.dongle.images.get(0).type);
        assertEquals(4, host.dongle.images.get(1).type);
        assertEquals(1L, host.dongle.values.get("VCM NV Memory Write"));
    }

    @Test
    public void anMcuAcrossSixFlashesTheBridgeFirst() {
        openUpgradeList();
        upgrade("MCU 5.9.1.zip");
        // This package needs a double flash, confirmed through its warning; the first image starts
        // with byte 0, the second with 64 and is type 8.
        assertEquals(host.app.getString(R.string.mcuUpgradeWarningDoubleFlash), host.answerDialog(true));
        host.later(11);
        assertEquals(2, host.dongle.images.size());
        assertEquals(0, host.dongle.images.get(0).data.toByteArray()[0]);
        assertEquals(64, host.dongle.images.get(1).data.toByteArray()[0]);
        assertEquals(8, host.dongle.images.get(1).type);
    }

    @Test
    public void aCancelIsSentAcceptedOrRejectedAndRefusedOnceTheEcuFlashes() {
        openUpgradeList();
        // The dongle accepts the Cancel on the first run and rejects it on the second;
        // repliesUntilHold 2 stops the transfer after two replies so the Cancel lands mid-upgrade,
        // and -1 lets it run on.
        for (boolean accepted : new boolean[]{true, false}) {
            host.dongle.cancelAccepted = accepted;
            host.dongle.repliesUntilHold = 2;
            upgrade(accepted ? "VCM 6.4.4.zip" : "VCM 6.4.5.zip");
            host.later(1); // the app takes no second Cancel within half a second
            // Cancel is pressed on the progress dialog, then the host presses the negative button
            // of the dialog that follows.
            lastProgressDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
            host.dongle.repliesUntilHold = -1;
            host.settle();
        }
        // Command 25 goes out once per run; only the rejected run goes on, leaving a single type 7
        // image, while the accepted run leaves none.
        assertEquals(host.dongle.commandsReceived().toString(), 2, java.util.Collections.frequency(host.dongle.commandsReceived(), 25));
        assertEquals(host.app.getString(R.string.cancelRejected), ShadowToast.getTextOfLatestToast());
        // the packet in flight was answered before the refusal: the upgrade goes on to its end
        assertEquals(host.app.getString(R.string.upgradeCompleted), dialogMessage());
        assertEquals(1, host.dongle.images.size());
        assertEquals(7, host.dongle.images.get(0).type);
    }

    @Test
    public void aCancelOnceTheEcuFlashesIsRefused() {
        openUpgradeList();
        // Holding after four replies instead of two puts the transfer past the point where the ECU
        // flashes, so the Cancel is refused and 25 is never sent.
        host.dongle.repliesUntilHold = 4;
        upgrade("VCM 6.4.4.zip");
        lastProgressDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(host.app.getString(R.string.upgradeAlreadyStarted), ShadowToast.getTextOfLatestToast());
        host.dongle.repliesUntilHold = -1;
        host.settle();
        assertFalse(host.dongle.commandsReceived().contains(25));
        assertEquals(host.app.getString(R.string.upgradeCompleted), dialogMessage());
    }

    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static ProgressDialog lastProgressDialog() {
        // The last ProgressDialog shown; get() throws NoSuchElementException when none has been
        // shown.
        return (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
    }

    /** Starts an upgrade whose device holds after four replies, while the car goes offline and comes back. */
    private void upgradeWhileTheCarDropsAndComesBack(String name) {
        openUpgradeList();
        host.dongle.repliesUntilHold = 4;
        upgrade(name);
        host.dongle.setCarOnline(false);
        host.settle();
        host.dongle.setCarOnline(true);
        host.settle();
    }

    @Test
    public void homePageShowsTheProgressAndTheEndOfAnUpgradeWhenTheCarComesBackDuringIt() {
        upgradeWhileTheCarDropsAndComesBack("VCM 6.4.4.zip");
        // The app ends on HomePage; one more reply brings the progress to 100%, and releasing the
        // hold shows completion.
        assertEquals(HomePage.class, host.screen().getClass());
        host.dongle.repliesUntilHold = 1;
        host.settle();
        assertEquals(host.app.getString(R.string.upgradePercentage) + "100%", org.robolectric.Shadows.shadowOf(lastProgressDialog()).getMessage().toString());
        host.dongle.repliesUntilHold = -1;
        host.settle();
        assertEquals(host.app.getString(R.string.upgradeCompleted), dialogMessage());
    }

    @Test
    public void homePageBackInFrontAfterTheLastProgressTellsTheMcuOsPartIsSent() {
        upgradeWhileTheCarDropsAndComesBack("MCU 8.0.4.zip");
        host.dongle.repliesUntilHold = 1;
        host.settle();
        // Leaving and returning between held replies must not lose the message that the MCU OS
        // packets are sent.
        host.leaveAndReturn();
        host.dongle.repliesUntilHold = 1;
        host.settle();
        assertEquals(host.app.getString(R.string.mcuOsPacketsTransferCompleted), org.robolectric.Shadows.shadowOf(lastProgressDialog()).getMessage().toString());
    }

    @Test
    public void aPackageInTheEngineeringFolderIsUpgradedAfterAWarning() throws Exception {
        // startApp runs first so the files directory holds the packages; one engineering package
        // is copied as is, and the other is rebuilt with its entry inside a folder, and both must
        // upgrade.
        host.startApp();
        File folder = new File(host.app.getCacheDir(), "engg");
        folder.mkdirs();
        java.nio.file.Files.copy(new File(host.app.getFilesDir(), "bin/download/VCM_6.4.4.zip").toPath(), new File(folder, "VCM_6.4.4.zip").toPath());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "VCM_6.4.5.zip")))) {
            zip.putNextEntry(new ZipEntry("VCM_6.4.5/"));
            zip.putNextEntry(new ZipEntry("VCM_6.4.5/VCM_6.4.5.inv")); // a package zipped with its folder
            zip.write(packaged("VCM_6.4.5.zip", "VCM_6.4.5.inv"));
        }
        // The folder's tree URI is stored under enggParentRoot, where the app looks for
        // engineering packages.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("enggParentRoot", standin.FolderDocuments.tree(folder).toString()).apply();
        host.tapRowAndConfirm().findViewById(R.id.btnUpgrade).performClick();
        host.settle();
        host.screen().findViewById(R.id.btn_fileDownload).performClick();
        host.settle();
        // Engineering packages are labelled with the "Engg: " prefix and ask for a warning first;
        // 6.4.4 sends a type 2 image and 6.4.5 a type 7 image.
        upgrade("Engg: VCM_6.4.4.zip");
        assertEquals(host.app.getString(R.string.enggFileSelectedWarning), host.answerDialog(true));
        assertEquals(2, host.dongle.images.get(0).type);
        host.answerDialog(true);
        upgrade("Engg: VCM_6.4.5.zip");
        assertEquals(host.app.getString(R.string.enggFileSelectedWarning), host.answerDialog(true));
        assertEquals(7, host.dongle.images.get(1).type);
    }
}
