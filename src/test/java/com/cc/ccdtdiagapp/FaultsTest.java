/*
 * Drives the fault screen end to end against the simulated dongle that host holds. Each test seeds
 * host.dongle with active faults, fault counts, snapshots or fault details, opens the screen
 * through openFaults, then clicks tabs, rows and buttons. It checks the listed rows, the latest
 * toast, the commands the dongle received and the files written under faultData. Every click is
 * followed by host.settle() before anything is asserted. rows and texts flatten a list's visible
 * rows into pipe-joined strings, so one assertEquals can compare a whole list.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import standin.AndroidHost;
import standin.NewProcessRunner;

@RunWith(NewProcessRunner.class)
public class FaultsTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own host and dongle
     * and no fault state leaks between tests.
     */
    private final AndroidHost host = new AndroidHost();

    /**
     * Seeds the given active codes plus the same fixed counts before connecting, because the
     * screen reads them as it opens. Each pair is {all count, since-reset count}: code 5 has 3 and
     * 1, code 40 has 7 and 0, as the tab assertions show.
     */
    private void openFaults(int... active) {
        for (int code : active) {
            host.dongle.activeFaults.add(code);
        }
        host.dongle.faultCounts.put(5, new int[]{3, 1});
        host.dongle.faultCounts.put(40, new int[]{7, 0});
        // connect() returns the screen shown after connecting; its fault button is what opens the
        // fault page.
        host.connect().findViewById(R.id.btnFault).performClick();
        host.settle();
    }

    /**
     * Positions as the tests use them: 0 active, 1 all, 2 since reset, 3 snapshots. Reselecting a
     * tab reads the dongle again, which is how tests show a change made after the screen opened.
     */
    private void selectTab(int position) {
        ((TabLayout) host.screen().findViewById(R.id.simpleTabLayout)).getTabAt(position).select();
        host.settle();
    }

    /** The rows of a list on screen, each as its texts joined by "|". */
    private String rows(int listId) {
        // Only rows the RecyclerView has laid out count as children, which covers the short lists
        // these tests build.
        RecyclerView list = host.screen().findViewById(listId);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(texts(list.getChildAt(i))).append('\n');
        }
        return rows.toString();
    }

    /**
     * Walks the view tree depth first. A TextView gives its text plus "|", or nothing when empty,
     * so blank cells add no separator; a plain View gives "". For example, cells "VCM", "5" and ""
     * give "VCM|5|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().length() == 0 ? "" : ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof check sits in the loop condition, so a view that is not a ViewGroup never
        // has its children read.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void activeFaultsShowTheirRowsAndNoneSaysSo() {
        openFaults(5, 40);
        // Active rows are source, code, description and severity: code 5 is Low and code 40 is
        // Medium.
        assertEquals("VCM|5|VCM fault 5|Low|\nVCM|40|VCM fault 40|Medium|\n", rows(R.id.listallRecycler));

        // Emptying the dongle's list and reselecting tab 0 makes the screen query again, get no
        // faults, toast and show no rows.
        host.dongle.activeFaults.clear();
        selectTab(0);
        assertEquals("No Active Faults", ShadowToast.getTextOfLatestToast());
        assertEquals("", rows(R.id.listallRecycler));
    }

    @Test
    public void allFaultsAndFaultsSinceResetListTheCountsOfEverySet() {
        openFaults(40);
        selectTab(1);
        // After the first four commands, selecting the all-faults tab must have sent command 6
        // exactly six times.
        assertEquals(6, java.util.Collections.frequency(commandsAfterSession(), 6));
        // These rows put both counts between the description and the severity: 3 and 1 for code 5,
        // 7 and 0 for code 40.
        assertEquals("VCM|5|VCM fault 5|3|1|Low|\nVCM|40|VCM fault 40|7|0|Medium|\n", rows(R.id.listallRecycler));
        selectTab(2);
        // The since-reset tab keeps only codes whose second count is nonzero, so code 40, with 0,
        // is left out.
        assertEquals("VCM|5|VCM fault 5|3|1|Low|\n", rows(R.id.listallRecycler));

        // With code 5's since-reset count also 0 no row qualifies, so reselecting the tab shows
        // the not-found toast.
        host.dongle.faultCounts.get(5)[1] = 0;
        selectTab(2);
        assertEquals(host.app.getString(R.string.faultNotFound), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Skips the first four commands the dongle received, so callers count or read only what came
     * later.
     */
    private List<Integer> commandsAfterSession() {
        List<Integer> commands = host.dongle.commandsReceived();
        return commands.subList(4, commands.size());
    }

    @Test
    public void aFaultsAttributesAndASnapshotOpenFromTheirRows() {
        host.dongle.snapshots.add(new int[]{100, 3600000});
        // The detail value 5 ties the first fault log entry to code 5, which is why the snapshot
        // view shows "VCM fault 5".
        host.dongle.faultDetails.put("FaultLog_X_Code_1", 5);
        openFaults(5);
        host.screen().findViewById(R.id.listallRecycler).findViewById(R.id.rowPanel).performClick();
        host.settle();
        // Each received entry is an array whose first element is the command: opening a fault row
        // sends 8.
        assertEquals(8, host.dongle.received.get(host.dongle.received.size() - 1)[0]);
        String attributes = rows(R.id.recyclerView);
        // The attributes include 3, the all count seeded for code 5.
        assertTrue(attributes, attributes.contains("3"));
        // The attribute view is closed first so the tab strip is reachable again.
        host.screen().findViewById(R.id.ib_close).performClick();
        host.settle();

        selectTab(3);
        String snapshots = rows(R.id.listallRecycler);
        assertTrue(snapshots, snapshots.contains("SnapShot 1"));
        ((RecyclerView) host.screen().findViewById(R.id.listallRecycler)).getChildAt(0).findViewById(R.id.rowPanel).performClick();
        host.settle();
        // Opening a snapshot row sends command 11.
        assertEquals(11, host.dongle.received.get(host.dongle.received.size() - 1)[0]);
        String snapshot = rows(R.id.recyclerView);
        assertTrue(snapshot, snapshot.contains("VCM fault 5"));
    }

    @Test
    public void downloadWritesEveryFaultAndSnapshotToAFileAndCancelDeletesIt() throws Exception {
        host.dongle.snapshots.add(new int[]{100, 3600000});
        host.dongle.faultDetails.put("FaultLog_X_Code_1", 7);
        openFaults(5);
        // Afterwards the fault screen is open again, reached after visiting the upgrade list and
        // the file download page.
        for (int button : new int[]{R.id.btnUpgrade, R.id.btn_fileDownload, R.id.btnFault}) { // the upgrade list reads the versions again
            host.screen().findViewById(button).performClick();
            host.settle();
        }
        File folder = new File(host.app.getFilesDir(), "faultData");
        // The dongle answers five requests and then holds, so the download stops partway with its
        // file already made; -1 lifts the hold.
        host.dongle.repliesUntilHold = 5;
        host.screen().findViewById(R.id.fabplus).performClick();
        host.screen().findViewById(R.id.fabdownload).performClick();
        host.settle();
        assertEquals(1, folder.listFiles().length);
        // Negative then positive on the dialogs, then releasing the hold, must leave the partial
        // file deleted.
        host.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.dongle.repliesUntilHold = -1;
        host.settle();
        assertEquals(0, folder.listFiles().length);

        host.screen().findViewById(R.id.fabdownload).performClick();
        host.settle();
        File[] files = folder.listFiles();
        // The whole dump sits under the root key "FDD".
        JsonObject data = JsonParser.parseReader(new FileReader(files[0])).getAsJsonObject().getAsJsonObject("FDD");
        assertEquals("ZT2601001234", data.getAsJsonObject("Car Detail").get("Car Serial number").getAsString());
        assertEquals("LG-Gen1 Lithium", data.getAsJsonObject("Car Detail").get("Vehicle ESS").getAsString());
        // Every fault entry and every log index is written, not only the active fault.
        assertEquals(161, data.getAsJsonArray("Fault Data").size());
        assertEquals(16, data.getAsJsonArray("Fault Log").size());
        JsonObject log = data.getAsJsonArray("Fault Log").get(0).getAsJsonObject().getAsJsonObject("Log Index 1");
        // Detail value 7 makes log index 1 list code 7 among its pre-existing faults, with that
        // code's description.
        assertEquals("VCM fault 7, derated", log.getAsJsonObject("Pre Existing Faults").getAsJsonObject("7").get("Fault description").getAsString());
        // The completion dialog's subtitle names the file just written.
        assertEquals(files[0].getName(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ccdt_alert_sub_title)).getText().toString().trim());
        ShadowDialog.getLatestDialog().cancel(); // Back, not a button: the next download is reported too
        host.screen().findViewById(R.id.fabdownload).performClick();
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // answerDialog returns the dialog's text; after a Back dismissal the next download is
        // still reported, and the name it gives must exist in the folder.
        assertTrue(new File(folder, host.answerDialog(true)).exists());
    }

    @Test
    public void aDownloadEndedWhileAwayIsReportedOnReturnAndAgainOnTheNextTabAfterBack() {
        openFaults();
        host.dongle.repliesUntilHold = 3;
        host.screen().findViewById(R.id.fabplus).performClick();
        host.screen().findViewById(R.id.fabdownload).performClick();
        host.settle();
        host.dongle.repliesUntilHold = -1;
        host.leaveAndReturn();
        String file = new File(host.app.getFilesDir(), "faultData").listFiles()[0].getName();
        assertEquals(file, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ccdt_alert_sub_title)).getText().toString().trim());
        ShadowDialog.getLatestDialog().cancel();
        selectTab(1);
        assertEquals(file, host.answerDialog(true));
    }

    @Test
    public void clearFaultsAndResetCountsWriteToTheVehicleAfterConfirmation() {
        openFaults();
        host.screen().findViewById(R.id.resetFaults).performClick();
        host.settle();
        host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, host.dongle.faultCounts.get(5)[1]);
        assertEquals(3, host.dongle.faultCounts.get(5)[0]);

        host.screen().findViewById(R.id.clearFaults).performClick();
        host.settle();
        host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.dongle.faultCounts.isEmpty());
        assertEquals(3, (int) commandsAfterSession().get(commandsAfterSession().size() - 1));
    }

    @Test
    public void theFileListSharesAndDeletesDownloadedFiles() throws Exception {
        openFaults();
        File file = new File(host.app.getFilesDir(), "faultData/AN12340456_20261215-1200.json");
        assertTrue(file.createNewFile());
        // A non-.json file in the same folder must not be listed: only the .json file shows with
        // its Share label.
        assertTrue(new File(host.app.getFilesDir(), "faultData/notes.txt").createNewFile());
        host.screen().findViewById(R.id.fabplus).performClick();
        host.screen().findViewById(R.id.fabshare).performClick();
        host.settle();
        assertEquals(file.getName() + "|Share|", rows(R.id.shareFileRecyclerView).trim());

        // Offline, share stops at a toast. Online, the chooser wraps a send whose stream is the
        // file's provider URI under faultData.
        host.setOnline(false);
        host.screen().findViewById(R.id.shareButton).performClick();
        assertEquals(host.app.getString(R.string.sharingWithOutInternet), ShadowToast.getTextOfLatestToast());
        host.setOnline(true);
        host.screen().findViewById(R.id.shareButton).performClick();
        host.settle();
        Intent chooser = host.systemIntents.get(host.systemIntents.size() - 1);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.cc.ccdtdiagapp.provider/faultData/" + file.getName(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Delete asks first; once confirmed the file is gone, and closing the window shows the
        // fault list again.
        host.screen().findViewById(R.id.deleteButton).performClick();
        host.settle();
        host.answerDialog(true);
        assertFalse(file.exists());
        host.screen().findViewById(R.id.ib_close_window).performClick();
        host.settle();
        assertEquals(View.VISIBLE, host.screen().findViewById(R.id.listallRecycler).getVisibility());
    }
}
