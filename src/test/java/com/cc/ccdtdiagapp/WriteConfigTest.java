/*
 * Exercises the car-configuration write page: openWritePage seeds a value for every row and opens
 * the page, rows() reads each laid-out row as "title=value", and row(title) finds a row's view by
 * the same index. Edits go into a row's spinner, text field or time picker, then Update All
 * writes, Get reads again, and Save and Load CFG store and restore a configuration. The
 * tall-screen qualifier matters because rows() only sees rows laid out as children of the
 * RecyclerView.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.ui.HomePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.AndroidHost;
import standin.NewProcessRunner;

/** On a tall screen, where every row of the page is laid out at once. */
@RunWith(NewProcessRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class WriteConfigTest {
    /**
     * A new host per test instance, so every test starts with a fresh dongle.
     */
    private final AndroidHost host = new AndroidHost();

    /** A LiG car with a value for every row of its write page, and speed limits 5 to 19.5 MPH. */
    private void openWritePage() {
        host.dongle.values.put("Pedal Up", "Soft");
        host.dongle.values.put("Performance Profile", "Normal");
        host.dongle.values.put("Maximum Forward Speed", 15.0);
        host.dongle.values.put("Maximum Reverse Speed", 5.0);
        // 79200000 ms is 22 h and 21600000 ms is 6 h, expected as 22:00 and 06:00.
        host.dongle.values.put("OffPeak Charging Start Time", 79200000);
        host.dongle.values.put("OffPeak Charging End Time", 21600000);
        host.dongle.values.put("Zone ID", 1);
        host.dongle.values.put("Minimum Speed Limit", 5.0);
        host.dongle.values.put("Maximum Speed Limit", 19.5);
        host.connect().findViewById(R.id.btnVDU).performClick();
        host.settle();
    }

    /**
     * Child order of the RecyclerView is taken as row order; a row that is not laid out is missing
     * from the list.
     */
    private List<String> rows() {
        RecyclerView list = host.screen().findViewById(R.id.recyclerWritePage);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title_write)).getText() + "=" + ((TextView) row.findViewById(R.id.get_write)).getText());
        }
        return rows;
    }

    private View row(String title) {
        RecyclerView list = host.screen().findViewById(R.id.recyclerWritePage);
        // rows() is built twice, and the index of the first "title=" match picks the child;
        // orElseThrow fails the test when no row has that title.
        return list.getChildAt(rows().indexOf(rows().stream().filter(row -> row.startsWith(title + "=")).findFirst().orElseThrow()));
    }

    private EditText forwardSpeed() {
        return row("Maximum Forward Speed").findViewById(R.id.post_write);
    }

    private void tap(int id) {
        host.screen().findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void theWritePageReadsOneRowPerConfigItemOfTheCarType() {
        openWritePage();
        // Zone ID 1 is expected as the Eastern car-time-zone row, and speeds as two decimals with
        // MPH.
        assertEquals(Arrays.asList("Pedal Up=Soft", "Performance Profile=Normal", "Maximum Forward Speed=15.00 MPH",
                "Maximum Reverse Speed=5.00 MPH", "OffPeak Charging Start Time=22:00", "OffPeak Charging End Time=06:00",
                "Car Time Zone=(UTC-05:00) Eastern Time (US & Canada)"), rows());
    }

    @Test
    public void anInvalidCarTypeShowsTheWarningAndGoesBack() {
        // An unknown configuration brings a dialog on connect, which is answered first; the write
        // page then refuses with its warning and the screen stays on HomePage.
        host.dongle.values.put("Vehicle Configuration", "XXXX");
        host.connect();
        host.answerDialog(true);
        host.screen().findViewById(R.id.btnVDU).performClick();
        host.settle();
        assertEquals(host.app.getString(R.string.invalid_car_type_write), host.answerDialog(true));
        assertEquals(HomePage.class, host.screen().getClass());
    }

    @Test
    public void updateAllWritesTheChangedValuesWithNvMemoryWriteAndReadsAgain() {
        openWritePage();
        ((Spinner) row("Pedal Up").findViewById(R.id.write_spinner)).setSelection(3);
        // "1.5" with "8" inserted at index 1 gives "18.5", an in-place edit of the field.
        forwardSpeed().setText("1.5");
        forwardSpeed().getText().insert(1, "8");
        row("OffPeak Charging Start Time").findViewById(R.id.post_write_text).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 23:30 is expected back as 84600000 ms, which is 23.5 × 3600000.
        picker.updateTime(23, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Get reads the car again but keeps the picked 23:30 in the edit column, as the next
        // assertion checks.
        tap(R.id.btnGet_write);
        assertEquals("23:30", ((TextView) row("OffPeak Charging Start Time").findViewById(R.id.post_write_text)).getText().toString());
        int before = host.dongle.received.size();
        tap(R.id.btnUpdateAll_write);

        // Update All sends exactly two commands, 10 then 3; Pedal Up spinner position 3 is written
        // as 2.
        assertEquals(Arrays.asList(10, 3), host.dongle.commandsReceived().subList(before, host.dongle.received.size()));
        assertEquals(2L, host.dongle.values.get("Pedal Up"));
        assertEquals(18.5, (Double) host.dongle.values.get("Maximum Forward Speed"), 0.01);
        assertEquals(84600000L, host.dongle.values.get("OffPeak Charging Start Time"));
        assertEquals(1L, host.dongle.values.get("VCM NV Memory Write"));
        assertEquals(host.app.getString(R.string.car_config_update_success), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().toString(), rows().contains("Maximum Forward Speed=18.50 MPH"));
    }

    @Test
    public void kilometreSpeedsAreShownOnASpanishPhone() {
        // 15 MPH × 1.609344 ≈ 24.14, expected as "24,1 KMPH" with the Spanish comma; the old
        // default locale is put back in finally.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("es"));
        try {
            host.app.getSharedPreferences("unitDistDetails", 0).edit().putString("distance", "Km").commit();
            openWritePage();
            assertTrue(rows().toString(), rows().contains("Maximum Forward Speed=24,1 KMPH"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void refusedWritesEmptyEditsAndSpeedsOutsideTheLimitsAreReported() {
        openWritePage();
        // With nothing edited, Update All writes nothing and says so.
        tap(R.id.btnUpdateAll_write);
        assertEquals(host.app.getString(R.string.no_parameters_to_write), ShadowToast.getTextOfLatestToast());

        // 4 is below the 5 MPH minimum, so it is refused before any message reaches the dongle.
        forwardSpeed().setText("4");
        int before = host.dongle.received.size();
        tap(R.id.btnUpdateAll_write);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(host.app.getString(R.string.valid_value_alert)));
        assertEquals(before, host.dongle.received.size());

        // With writeReplyStatus 0, command 10 still goes out but is reported as a failure, and the
        // stored 15.0 is unchanged.
        host.dongle.writeReplyStatus = 0;
        forwardSpeed().setText("12");
        tap(R.id.btnUpdateAll_write);
        assertEquals(Integer.valueOf(10), host.dongle.commandsReceived().get(before));
        assertEquals(host.app.getString(R.string.car_config_update_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(15.0, host.dongle.values.get("Maximum Forward Speed"));
    }

    @Test
    public void speedLimitsOfAPreviousRunDoNotLetASpeedThroughBeforeTheCarIsRead() {
        // Limits of 5 to 25 kept from an earlier run must not let 20 through while the car is
        // offline and its own limits are unread.
        host.app.getSharedPreferences("CCDT-LiG", 0).edit().putString("CAR_MIN_SPEED", "5").putString("CAR_MAX_SPEED", "25").commit();
        host.dongle.setCarOnline(false);
        openWritePage();
        forwardSpeed().setText("20");
        tap(R.id.btnUpdateAll_write);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(host.app.getString(R.string.valid_value_alert)));
        assertFalse(host.dongle.commandsReceived().contains(10));
    }

    @Test
    public void aSavedConfigurationLoadsIntoTheEditorAndIsWrittenBack() {
        openWritePage();
        // Save keeps the values read now; after the car changes to Firm and 12.0, Load puts back
        // Soft and 15.00, and Update All writes Soft as 1.
        tap(R.id.btnSaveCFG_write);
        assertEquals(host.app.getString(R.string.car_config_saved_success), ShadowToast.getTextOfLatestToast());

        host.dongle.values.put("Pedal Up", "Firm");
        host.dongle.values.put("Maximum Forward Speed", 12.0);
        tap(R.id.btnGet_write);
        assertTrue(rows().toString(), rows().contains("Pedal Up=Firm"));

        tap(R.id.btnLoadCFG_write);
        assertEquals("Soft", ((Spinner) row("Pedal Up").findViewById(R.id.write_spinner)).getSelectedItem());
        assertEquals("15.00", forwardSpeed().getText().toString().trim());
        tap(R.id.btnUpdateAll_write);
        assertEquals(1L, host.dongle.values.get("Pedal Up"));
        assertEquals(15.0, (Double) host.dongle.values.get("Maximum Forward Speed"), 0.01);
        assertFalse(rows().contains("Pedal Up=Firm"));
    }
}
