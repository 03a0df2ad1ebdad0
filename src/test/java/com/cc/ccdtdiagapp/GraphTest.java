/*
 * Tests the car page's live graph against the simulated dongle. Parameters ticked in a checkbox
 * dialog are subscribed and plotted. Log records samples to a text file under graph/log that
 * History replays, and Snapshot saves a JPEG under graph/snapshots; both are shared through
 * content URIs. host.wait advances time so periodic sampling runs between dongle value changes.
 * plot reduces each series to its title and first and last y, so one list comparison checks the
 * whole graph.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import standin.AndroidHost;
import standin.NewProcessRunner;

@RunWith(NewProcessRunner.class)
public class GraphTest {
    /**
     * A fresh host per test method, since JUnit creates a new instance for each.
     */
    private final AndroidHost host = new AndroidHost();

    private void tap(int id) {
        host.screen().findViewById(id).performClick();
        host.settle();
    }

    /** Connects, opens the car page, then its Graph side button. */
    private void openGraph() {
        host.connect().findViewById(R.id.btnCar).performClick();
        host.settle();
        tap(R.id.btnGraph);
    }

    /** In the open parameter dialog: taps the boxes of the named rows in the order named, then Done. */
    private void choose(String... names) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listView);
        // populateItems makes the ListView create its row views under Robolectric; without it
        // getChildCount finds no rows to search.
        shadowOf(list).populateItems();
        for (String name : names) {
            for (int i = 0; i < list.getChildCount(); i++) {
                CheckBox box = list.getChildAt(i).findViewById(R.id.graphParamCheckbox);
                if (name.equals(box.getText().toString())) {
                    box.performClick();
                }
            }
        }
        dialog.findViewById(R.id.button).performClick();
        host.settle();
    }

    /** Each series as the legend names it, with the y of its first and last point. */
    private List<String> plot() {
        List<String> plot = new ArrayList<>();
        for (Series<?> series : ((GraphView) host.screen().findViewById(R.id.graph)).getSeries()) {
            // Asks for points over the series' own lowest to highest x, so the first and last y
            // are its earliest and latest samples.
            Iterator<? extends DataPointInterface> points = series.getValues(series.getLowestValueX(), series.getHighestValueX());
            double first = points.next().getY(), last = first;
            while (points.hasNext()) {
                last = points.next().getY();
            }
            plot.add(series.getTitle() + " " + first + ".." + last);
        }
        return plot;
    }

    /** What the app handed the share chooser last. */
    private Intent shared() {
        // The last system intent is the chooser; the send intent it offers is inside its
        // EXTRA_INTENT extra.
        return host.systemIntents.get(host.systemIntents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void oneToFiveChosenParametersArePlottedLiveUnderTheirOwnNames() {
        host.dongle.values.put("Battery Voltage", 50.0);
        host.dongle.values.put("Motor Speed", -100);
        openGraph();
        tap(R.id.btnAddParams);
        // Done with nothing ticked only toasts.
        choose();
        assertEquals(host.app.getString(R.string.select_atleast_one), ShadowToast.getTextOfLatestToast());
        // Six ticks exceed the limit of five, so a toast appears and the dialog stays open with
        // the ticks kept.
        choose("Battery Voltage", "Battery Current", "State Of Charge", "Motor Speed", "Motor Temperature", "Vehicle Speed");
        assertEquals(host.app.getString(R.string.max_allowed), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Unticking four of the six leaves Battery Voltage and Motor Speed, which map to registers
        // 50 and 61.
        choose("Battery Current", "State Of Charge", "Motor Temperature", "Vehicle Speed"); // unticked: two left
        host.wait(1300);
        assertArrayEquals(new int[]{50, 61}, host.dongle.lastSubscribedRegisters());
        // New values after the first sampling period make each series' last point differ from its
        // first: 50.0 to 51.5 and -100.0 to -90.0.
        host.dongle.values.put("Battery Voltage", 51.5);
        host.dongle.values.put("Motor Speed", -90);
        host.wait(1300);
        assertEquals(Arrays.asList("Battery Voltage 50.0..51.5", "Motor Speed -100.0..-90.0"), plot());
        LegendRenderer legend = ((GraphView) host.screen().findViewById(R.id.graph)).getLegendRenderer();
        assertTrue(legend.isVisible());
        // The legend is shown at the top so the series can be told apart by name.
        assertEquals(LegendRenderer.LegendAlign.TOP, legend.getAlign());
    }

    @Test
    public void aLoggedRunIsReplayedFromHistoryAndShared() throws Exception {
        host.dongle.values.put("Vehicle Speed", 9.5);
        host.dongle.values.put("Motor Temperature", 41);
        host.dongle.values.put("Battery Current", 23.5);
        openGraph();
        tap(R.id.btnAddParams);
        // Columns are found by register, so the order ticked has no effect on the file or on the
        // assertions.
        choose("Vehicle Speed", "Motor Temperature", "Battery Current"); // not the data file's order
        tap(R.id.btnLog);
        host.wait(1300);
        host.dongle.values.put("Vehicle Speed", 12.5);
        host.dongle.values.put("Motor Temperature", 44);
        host.dongle.values.put("Battery Current", -5.5);
        host.wait(1000);
        tap(R.id.btnLog);
        // Pressing Log twice starts and stops one recording, which writes exactly one file.
        File[] logs = new File(host.app.getFilesDir(), "graph/log").listFiles();
        assertEquals(1, logs.length);
        String name = logs[0].getName();
        // The file name is a timestamp: a four-digit field, five two-digit fields and three-digit
        // milliseconds, joined by underscores.
        assertTrue(name, name.matches("\\d{4}(_\\d\\d){5}_\\d{3}\\.log"));
        List<String> lines = Files.readAllLines(logs[0].toPath());
        // Layout: an empty first line, a bracketed comma list of registers, then one line per
        // sample with space-separated values and a trailing 13-digit millisecond time in braces.
        assertEquals("", lines.get(0));
        List<String> registers = Arrays.asList(lines.get(1).replaceAll("[\\[\\] ]", "").split(","));
        String[][] rows = {{"9.5", "41.0", "23.5"}, {"12.5", "44.0", "-5.5"}}; // speed (74), temperature (62), current (51)
        // At least the two header lines and two samples.
        assertTrue(lines.toString(), lines.size() >= 4);
        for (int row = 0; row < 2; row++) { // the first and the last sample
            // The trailing time is stripped before splitting, so the value positions line up with
            // the register list.
            List<String> values = Arrays.asList(lines.get(row == 0 ? 2 : lines.size() - 1).replaceAll(" *\\{\\d{13}\\}$", "").split(" "));
            assertEquals(rows[row][0], values.get(registers.indexOf("74")));
            assertEquals(rows[row][1], values.get(registers.indexOf("62")));
            assertEquals(rows[row][2], values.get(registers.indexOf("51")));
        }

        // Live speed changes before replay, so the replayed plot (speed 9.5..12.5) proves the data
        // came from the file.
        host.dongle.values.put("Vehicle Speed", 5.0);
        tap(R.id.btnHistory);
        AlertDialog history = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(name, history.getListView().getItemAtPosition(0));
        int before = host.dongle.received.size();
        history.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.wait(1300);
        // Between opening the log and the plot settling, the dongle receives exactly one command,
        // 4.
        assertEquals(Arrays.asList(4), host.dongle.commandsReceived().subList(before, host.dongle.received.size()));
        // Replayed series keep their values but appear in this order, not the order they were
        // chosen.
        assertEquals(Arrays.asList("Battery Current 23.5..-5.5", "Motor Temperature 41.0..44.0", "Vehicle Speed 9.5..12.5"), plot());

        tap(R.id.btnHistory);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.settle();
        assertEquals("text/plain", shared().getType());
        assertEquals("content://com.cc.ccdtdiagapp.provider/graph_log/" + name, shared().getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void aLogOfARegisterTheLayoutLacksIsReplayedEmpty() throws Exception {
        // A log whose only column is register 999 must load without error and plot no series.
        File log = new File(host.app.getFilesDir(), "graph/log/2026_12_15_12_00_00_000.log");
        assertTrue(log.getParentFile().mkdirs());
        Files.write(log.toPath(), "\n[999]\n1.5  {1765800000000}\n".getBytes());
        openGraph();
        tap(R.id.btnHistory);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(0, plot().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSnapshotIsSavedSharedAndListedWithTheLogs() throws Exception {
        openGraph();
        tap(R.id.btnAddParams);
        choose("Battery Voltage");
        tap(R.id.btnLog);
        tap(R.id.btnLog);
        tap(R.id.btnSnapshot);
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
        File[] snapshots = new File(host.app.getFilesDir(), "graph/snapshots").listFiles();
        assertEquals(1, snapshots.length);
        String name = snapshots[0].getName();
        assertTrue(name, name.matches("CCDT_Graph_(\\d\\d_){5}\\d\\d\\.jpg"));
        BitmapFactory.Options image = new BitmapFactory.Options();
        image.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(snapshots[0].toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, image);
        // Only the bounds are decoded: the file must be a JPEG exactly as wide as the graph view.
        assertEquals("image/jpeg", image.outMimeType);
        assertEquals(host.screen().findViewById(R.id.graph).getWidth(), image.outWidth);
        // Saving also shares the picture at once as image/jpeg under graph_snapshots.
        assertEquals("image/jpeg", shared().getType());
        assertEquals("content://com.cc.ccdtdiagapp.provider/graph_snapshots/" + name, shared().getParcelableExtra(Intent.EXTRA_STREAM).toString());

        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        // A network with Wi-Fi transport is made active so the file list lets sharing go ahead.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        int shares = host.systemIntents.size();
        tap(R.id.fab_plus_graph);
        // The snapshot list lists the saved image, and its Share adds exactly one system intent.
        tap(R.id.fab_snap_graph);
        RecyclerView files = host.screen().findViewById(R.id.shareFileRecyclerView);
        assertEquals(name, ((TextView) files.getChildAt(0).findViewById(R.id.fileName)).getText().toString());
        files.getChildAt(0).findViewById(R.id.shareButton).performClick();
        host.settle();
        assertEquals(shares + 1, host.systemIntents.size());
        assertEquals("content://com.cc.ccdtdiagapp.provider/graph_snapshots/" + name, shared().getParcelableExtra(Intent.EXTRA_STREAM).toString());

        tap(R.id.ib_close_window);
        // The log list holds the one log file and not the snapshot, so each list reads only its
        // own folder.
        tap(R.id.fab_log_graph);
        files = host.screen().findViewById(R.id.shareFileRecyclerView);
        String log = new File(host.app.getFilesDir(), "graph/log").list()[0];
        assertEquals(log, ((TextView) files.getChildAt(0).findViewById(R.id.fileName)).getText().toString());
        assertEquals(1, files.getAdapter().getItemCount());
    }

    @Test
    public void aFailedGraphSubscribeUnlocksTheSideButtons() {
        openGraph();
        tap(R.id.btnAddParams);
        choose("Battery Voltage");
        tap(R.id.btnBattery);
        host.dongle.subscribeStatus = 2;
        tap(R.id.btnGraph);
        assertEquals("Request failed (status 2)", ShadowToast.getTextOfLatestToast());
        assertTrue(host.screen().findViewById(R.id.btnBattery).isEnabled());
    }
}
