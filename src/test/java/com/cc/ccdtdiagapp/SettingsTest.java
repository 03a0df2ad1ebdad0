/*
 * Drives the dashboard's settings tabs through host, whose dongle.values map both seeds what the
 * car reports and records what the app writes back. Each test starts with openSettingsTab, which
 * connects, clicks the dashboard button and selects a tab by index. The small helpers after it act
 * on host.screen() and then call host.settle(), so tests chain actions without settling
 * themselves. Results are read from views, the latest toast, the latest dialog, or the snackbar
 * text found by walking the window's view tree. Tab indexes depend on the car type, because the
 * tab row gains or loses pages, as the tabs() assertions show.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import standin.AndroidHost;
import standin.FolderDocuments;
import standin.NewProcessRunner;

@RunWith(NewProcessRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own host and seeded
     * values never carry over between tests.
     */
    private final AndroidHost host = new AndroidHost();

    /**
     * Must equal a spinner item exactly, because saveTimeZone matches items with equals; the same
     * string is expected back as the selected item.
     */
    private static final String EASTERN = "(UTC-05:00) Eastern Time (US & Canada)";

    /**
     * The index counts positions in the current tab row, whose titles change with the car type, so
     * the same index can open different pages on different cars.
     */
    private void openSettingsTab(int tab) {
        host.connect().findViewById(R.id.btnDashboard).performClick();
        host.settle();
        selectTab(tab);
    }

    /**
     * getTabAt returns null for an index past the last tab, so a wrong index fails with a
     * NullPointerException rather than an assertion message.
     */
    private void selectTab(int tab) {
        ((TabLayout) host.screen().findViewById(R.id.simpleTabLayout)).getTabAt(tab).select();
        host.settle();
    }

    private View view(int id) {
        return host.screen().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        view(id).performClick();
        host.settle();
    }

    private void select(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
        host.settle();
    }

    /**
     * Unlike the other helpers it does not settle, so any work started by the text change waits
     * for the next helper that does.
     */
    private void setText(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Titles are joined with a comma and no space, for example "CCDT Settings,High Speed
     * Enable,...", so a whole tab row can be compared as one string.
     */
    private String tabs() {
        TabLayout tabs = host.screen().findViewById(R.id.simpleTabLayout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i == 0 ? "" : ",").append(tabs.getTabAt(i).getText());
        }
        return titles.toString();
    }

    /** On the CCDT Settings tab: chooses the app time zone and saves it. */
    private void saveTimeZone(String zone) {
        // Every matching item is selected, so with duplicates the last one wins; with no match
        // nothing is selected and save is still tapped with the current choice.
        Spinner zones = (Spinner) view(R.id.spinnerTimeZone);
        for (int i = 0; i < zones.getCount(); i++) {
            if (zones.getItemAtPosition(i).equals(zone)) {
                select(R.id.spinnerTimeZone, i);
            }
        }
        tap(R.id.btnSaveChargeTime);
    }

    /** Clicks a button of the latest AlertDialog. */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /** The text views on screen, in tree order. */
    private List<TextView> textViews(View view, List<TextView> found) {
        // Pre-order depth-first walk: a view is added before its children, and the loop condition
        // re-checks instanceof so a plain view ends the recursion at once.
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** The text of the snackbar shown last. */
    private String snackbar() {
        String last = null;
        for (TextView view : textViews(host.screen().getWindow().getDecorView(), new ArrayList<>())) {
            // last is overwritten on each match, so after the walk it holds the final
            // snackbar_text view in tree order; with no snackbar it stays null and the calling
            // assertEquals fails.
            last = view.getId() == com.google.android.material.R.id.snackbar_text ? view.getText().toString() : last;
        }
        return last;
    }

    @Test
    public void unitsAndTheAppTimeZoneAreAppliedAndShown() {
        // 25 °C, which after the unit choices below is expected as 77.0 °F, since 25 × 9 / 5 + 32
        // = 77.
        host.dongle.values.put("Battery Temperature", 25);
        openSettingsTab(0);
        ((RadioButton) view(R.id.radia_id2)).setChecked(true);
        ((RadioButton) view(R.id.speedradia_id1)).setChecked(true);
        tap(R.id.btnApply);
        assertEquals("settings applied", snackbar());
        saveTimeZone(EASTERN);

        // Reading the radios and spinner again after both saves checks that they still hold the
        // applied values rather than only the last clicks.
        selectTab(0);
        assertTrue(((RadioButton) view(R.id.radia_id2)).isChecked());
        assertTrue(((RadioButton) view(R.id.speedradia_id1)).isChecked());
        assertEquals(EASTERN, ((Spinner) view(R.id.spinnerTimeZone)).getSelectedItem());
        tap(R.id.btnBattery);
        assertTrue(textViews(host.screen().getWindow().getDecorView(), new ArrayList<>()).stream()
                .anyMatch(view -> view.getText().toString().equals("77.0 \u00b0F")));

        // 12.5 × 1.609344 ≈ 20.12, expected with one decimal as "20,1 Kmph" because the German
        // default locale writes a comma.
        host.dongle.values.put("Vehicle Speed", 12.5);
        Locale.setDefault(Locale.GERMANY); // a comma decimal separator
        tap(R.id.btnVehicle);
        assertTrue(textViews(host.screen().getWindow().getDecorView(), new ArrayList<>()).stream()
                .anyMatch(view -> view.getText().toString().equals("20,1 Kmph")));
    }

    @Test
    public void theChosenEngineeringFolderIsShownAndItsFilesDeleted() throws Exception {
        // Two zips and one text file; only the zips become entries in the manage list, which is
        // why its count is asserted as 2 below.
        File folder = new File(host.app.getCacheDir(), "engg");
        assertTrue(folder.mkdirs());
        for (String name : new String[]{"vcm_6.4.4.zip", "bms_307.zip", "notes.txt"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        openSettingsTab(0);
        tap(R.id.manage_folder_btn);
        // With no folder chosen yet, manage shows the not-found toast instead of a list.
        assertEquals(host.app.getString(R.string.EnggFileNotfound), ShadowToast.getTextOfLatestToast());

        tap(R.id.select_folder_btn);
        host.answerDialog(true);
        // The last intent the app fired must be the document-tree picker; its result is fed back
        // with a tree URI for the folder.
        Intent pick = host.systemIntents.get(host.systemIntents.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(host.screen()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FolderDocuments.tree(folder)));
        host.settle();
        // The path label shows only the folder's name, not the full path.
        assertEquals("engg", text(R.id.manage_folder_path));
        // A writable grant on the chosen tree must have been persisted; the deletions below depend
        // on it succeeding.
        assertTrue(host.app.getContentResolver().getPersistedUriPermissions().get(0).isWritePermission());

        tap(R.id.manage_folder_btn);
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, files.getCount());
        for (int i = 0; i < files.getCount(); i++) {
            // List entries carry the EnggFile_Tag prefix before the file name, so the match adds
            // it too.
            if (files.getItemAtPosition(i).equals(AppConstant.EnggFile_Tag + "vcm_6.4.4.zip")) {
                shadowOf(files).performItemClick(i);
            }
        }
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppConstant.EnggFile_Tag + "vcm_6.4.4.zip deleted successfully", snackbar());
        assertFalse(new File(folder, "vcm_6.4.4.zip").exists());

        tap(R.id.manage_folder_btn);
        // The negative button removes the rest: the folder ends empty, including notes.txt, which
        // never appeared in the list.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, folder.list().length);
    }

    /** A LiG car whose 20 MPH lock is enabled with 3 retries, on the High Speed Enable tab, 20 MPH chosen. */
    private void chooseTwentyMph() {
        // Limits of 5.0 and 19.5 are expected as "5.00 MPH" and "19.50 MPH", with two decimals and
        // the unit.
        host.dongle.values.put("Minimum Speed Limit", 5.0);
        host.dongle.values.put("Maximum Speed Limit", 19.5);
        host.dongle.values.put("High Speed Lock Status", "Enabled");
        host.dongle.values.put("VehicleConfig_Active_HighSpeedCodeAttemptsRemaining", 3);
        openSettingsTab(1);
        select(R.id.speedCodeSpinner, 1);
    }

    @Test
    public void speedConfigurationIsShownHighSpeedUnlockedWithACodeAndDisabled() {
        chooseTwentyMph();
        assertEquals("5.00 MPH", text(R.id.txtMinimumSpeedAllowed));
        assertEquals("19.50 MPH", text(R.id.txtMaximumSpeedAllowed));
        assertEquals("Enabled", text(R.id.txtHighSpeedEnabled));
        assertEquals("3", text(R.id.txtHighSpeedRetry));

        // The typed code is written as a long: "4321" becomes 4321L in the Unlock High Speed
        // value.
        setText(R.id.unlockHighSpeed, "4321");
        tap(R.id.btnSaveSpeedConfigurations);
        assertEquals(4321L, host.dongle.values.get("Unlock High Speed"));
        assertEquals(host.app.getString(R.string.high_speed_validated), snackbar());

        // Picking position 1 of the lock spinner opens a confirmation; accepting it writes 1 to
        // Disable High Speed.
        select(R.id.unlockHighSpeedSpin, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1L, host.dongle.values.get("Disable High Speed"));
    }

    @Test
    public void theLockSpinnerFollowsTheChosenSpeedCode() {
        // High speed is Disabled but LSV is Enabled; after speed code 2 is chosen the label reads
        // Enabled, so the status follows the lock of the chosen code, and the lock spinner is at
        // position 0.
        host.dongle.values.put("Vehicle Type", "GH");
        host.dongle.values.put("ESS Type", "Vanguard Lithium");
        host.dongle.values.put("High Speed Lock Status", "Disabled");
        host.dongle.values.put("LSV Lock Status", "Enabled");
        openSettingsTab(1);
        select(R.id.speedCodeSpinner, 2);
        assertEquals("Enabled", text(R.id.txtHighSpeedEnabled));
        assertEquals(0, ((Spinner) view(R.id.unlockHighSpeedSpin)).getSelectedItemPosition());
    }

    @Test
    public void emptyAndNonNumericCodesAreRefusedAndARejectedCodeIsShown() {
        chooseTwentyMph();
        // The dongle's message count is taken first so the test can prove that neither refused
        // code was sent.
        int before = host.dongle.received.size();
        tap(R.id.btnSaveSpeedConfigurations);
        assertEquals(host.app.getString(R.string.valid_high_speed_alert), ShadowToast.getTextOfLatestToast());
        setText(R.id.unlockHighSpeed, "12a4");
        tap(R.id.btnSaveSpeedConfigurations);
        assertEquals(host.app.getString(R.string.high_speed_not_a_number), ShadowToast.getTextOfLatestToast());
        assertEquals(before, host.dongle.received.size());

        // When the dongle answers writes with status 3, a well-formed code is sent but reported as
        // rejected.
        host.dongle.writeStatus = 3;
        setText(R.id.unlockHighSpeed, "1111");
        tap(R.id.btnSaveSpeedConfigurations);
        assertEquals(host.app.getString(R.string.high_speed_rejected), snackbar());
    }

    @Test
    public void theVehicleClockIsShownInTheAppTimeZoneAndSetWithThePicker() {
        // Day 15400 with 14:05 in milliseconds is expected as 09:05 on 1 March 2026 in Eastern,
        // five hours behind, in the format year:month:day:hour:minute:second.millis.
        host.dongle.values.put("Vehicle Time Days", 15400);
        host.dongle.values.put("Vehicle Time ms", 14 * 3600000 + 5 * 60000);
        openSettingsTab(0);
        saveTimeZone(EASTERN);
        selectTab(2);
        assertEquals("2026:03:01:09:05:00.000", text(R.id.lblVehicleTime));

        tap(R.id.VehicleTime);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2025, 6, 1);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(8);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(30);
        // updateDate takes a zero-based month, so 6 means July; the picker's set button applies
        // the date and time.
        picker.findViewById(R.id.date_time_set).performClick();
        tap(R.id.btnSaveCarTime);
        assertEquals("Write Successful", snackbar());
        // 1 July 2025 is 243 days before 1 March 2026, so the day count drops from 15400 to 15157;
        // 08:30 Eastern in July is stored as 12:30, four hours ahead because summer time applies
        // then.
        assertEquals(15157L, ((Number) host.dongle.values.get("Vehicle Time Days")).longValue());
        assertEquals((12 * 60 + 30) * 60000L, host.dongle.values.get("Vehicle Time ms"));
        assertEquals("2025:07:01:08:30:00.000", text(R.id.lblVehicleTime));
    }

    @Test
    public void anUnfinalizedCarIsFinalizedAndTheDriveUnitPassCodeReset() {
        // With this Finalize value the car counts as not finalized, so Finalize Settings is
        // present at index 3.
        host.dongle.values.put("Finalize", "Not ConfiguredVal1");
        openSettingsTab(3);
        assertEquals("CCDT Settings,High Speed Enable,Car Time,Finalize Settings,DU Reset", tabs());
        // The type is typed in lower case and shown in upper case; serial "004321" is written as
        // the number 4321, losing its leading zeros.
        setText(R.id.Vehicletype, "ab");
        setText(R.id.datecode, "2612");
        setText(R.id.serialcode, "004321");
        tap(R.id.btnFinalize);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Write Successful", snackbar());
        assertEquals(4321L, host.dongle.values.get("Vehicle Serial Number Serialized"));
        // Idling the main looper for 500 ms lets delayed work run; after it the Finalize tab is
        // gone and the serial label holds "AB 2612-004321".
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        host.settle();
        assertEquals("CCDT Settings,High Speed Enable,Car Time,DU Reset", tabs());
        assertTrue(text(R.id.serialno), text(R.id.serialno).contains("AB 2612-004321"));

        // With Finalize removed, index 3 now reaches DU Reset.
        selectTab(3);
        tap(R.id.passCodeResetBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After confirming, the last command received must be 27 before the reset snackbar is
        // checked.
        assertEquals(Integer.valueOf(27), host.dongle.commandsReceived().get(host.dongle.received.size() - 1));
        assertEquals("Reset Successful", snackbar());
    }

    @Test
    public void theBatteryModuleIsConfiguredOnCruLiCars() {
        // On a CRU Li car the third tab is BMS Configuration instead of Car Time, so index 2 opens
        // it; confirming writes 1 to BMS Auto Config.
        host.dongle.values.put("Vehicle Configuration", "CRU Li");
        openSettingsTab(2);
        assertEquals("CCDT Settings,High Speed Enable,BMS Configuration,DU Reset", tabs());
        tap(R.id.configureBms);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1L, host.dongle.values.get("BMS Auto Config"));
        assertEquals("Write Successful", snackbar());
    }
}
