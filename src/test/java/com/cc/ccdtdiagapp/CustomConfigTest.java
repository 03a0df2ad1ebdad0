/*
 * Tests the custom list on the car page. Rows are dragged from the parameter tree into the target
 * list, values are fetched with Get and removed with Clear, and the list for car type LiG is kept
 * in SharedPreferences. drag replays the system's drag events through the window, so the app's own
 * listeners decide where each drop lands. stored reads back what was saved.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.content.DialogInterface;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AndroidHost;
import standin.NewProcessRunner;

@RunWith(NewProcessRunner.class)
public class CustomConfigTest {
    private final AndroidHost host = new AndroidHost();

    /**
     * Reaches the page through the home page's car tile, then btnConfig on the SubHome it opens.
     */
    private void openConfig() {
        host.connect().findViewById(R.id.btnCar).performClick();
        host.settle();
        host.screen().findViewById(R.id.btnConfig).performClick();
        host.settle();
    }

    /** The rows of a list, a value row "name:\nvalue" shown as "name: value". */
    private List<String> rows(int id) {
        ListView list = host.screen().findViewById(id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i).toString().replace(":\n", ": "));
        }
        return rows;
    }

    private void search(String text) {
        ((EditText) host.screen().findViewById(R.id.txt_search)).setText(text);
        host.settle();
    }

    /**
     * Long-presses the row starting with name, then moves it as the system's drag does: drag
     * start to the whole window, then the drop at the middle of the target view, then drag end.
     */
    private void drag(int fromList, String name, int toView) {
        ListView list = host.screen().findViewById(fromList);
        int[] box = {list.getLeft(), list.getTop(), list.getRight(), list.getBottom()};
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row whose text starts with name is long-pressed, so a short name such as
            // "Vehicle Time" selects its row by prefix.
            if (list.getItemAtPosition(i).toString().startsWith(name)) {
                list.getChildAt(i).performLongClick();
            }
        }
        list.layout(box[0], box[1], box[2], box[3]); // back from the whole-list layout of populateItems
        View window = host.screen().getWindow().getDecorView(), target = host.screen().findViewById(toView);
        int[] at = new int[2];
        // The drop point is the target's centre in window coordinates: a target at (100, 400) that
        // is 200 by 300 pixels gives (200, 550).
        target.getLocationInWindow(at);
        ClipDescription text = new ClipDescription(name, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            // Each event is dispatched to the decor view, so the framework hands it to the view
            // under that point, as a real drag would.
            window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setClipDescription(text).setResult(true)
                    .setX(at[0] + target.getWidth() / 2f).setY(at[1] + target.getHeight() / 2f).build());
        }
        host.settle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String stored() {
        // Gives "" when nothing is stored.
        return host.app.getSharedPreferences("CustomConfigParamLiG", 0).getString("CustomConfigParamLiG", "");
    }

    @Test
    public void aListIsBuiltByDraggingFoundParametersAndKeptForTheCarType() {
        openConfig();
        // Searching "volt" filters the tree to four rows; clearing the search must show 17 again.
        search("volt");
        assertEquals(Arrays.asList("Battery Voltage", "Max Cell Voltage", "Min Cell Voltage", "12V Supply Voltage"), rows(R.id.lv_treeviewlist));
        drag(R.id.lv_treeviewlist, "12V Supply Voltage", R.id.targetlist);
        search("");
        assertEquals(17, rows(R.id.lv_treeviewlist).size());
        // Odometer is dropped on the layout and then on the list, yet must appear only once.
        drag(R.id.lv_treeviewlist, "Odometer", R.id.targetlayout);
        drag(R.id.lv_treeviewlist, "Odometer", R.id.targetlist);
        assertEquals(Arrays.asList("12V Supply Voltage", "Odometer"), rows(R.id.targetlist));
        // Before Get, the list is stored as bare names; after reopening, each row shows 0.00 with
        // its unit.
        assertEquals("[\"12V Supply Voltage\",\"Odometer\"]", stored());

        host.pressBack();
        host.screen().findViewById(R.id.btnConfig).performClick();
        host.settle();
        assertEquals(Arrays.asList("12V Supply Voltage: 0.00 V", "Odometer: 0.00 Miles"), rows(R.id.targetlist));
    }

    @Test
    public void getShowsTheListsLiveValues() {
        host.dongle.values.put("Battery Voltage", 50.0);
        host.dongle.values.put("Vehicle Time Days", 366);
        // 3723000 ms is 1 h 2 min 3 s, the time part of the expected row; the days and ms
        // registers make one "Vehicle Time" row.
        host.dongle.values.put("Vehicle Time ms", 3723000);
        openConfig();
        drag(R.id.lv_treeviewlist, "Battery Voltage", R.id.targetlist);
        drag(R.id.lv_treeviewlist, "Vehicle Time", R.id.targetlist);
        host.screen().findViewById(R.id.imgbtnGet).performClick();
        host.settle();
        // Get must subscribe exactly these registers, in this order.
        assertArrayEquals(new int[]{50, 21, 22}, host.dongle.lastSubscribedRegisters());
        assertEquals(Arrays.asList("Battery Voltage: 50.00 V", "Vehicle Time: 1985:01:01:01:02:03 UTC"), rows(R.id.targetlist));

        host.dongle.values.put("Battery Voltage", 48.5);
        // After the value changes, a 1300 ms wait must bring the new value into the row.
        host.wait(1300);
        assertEquals("Battery Voltage: 48.50 V", rows(R.id.targetlist).get(0));
    }

    @Test
    public void oneParameterIsDraggedOutAfterClearAndClearAllEmptiesTheList() {
        host.dongle.values.put("Odometer", 1234.5);
        openConfig();
        drag(R.id.lv_treeviewlist, "Battery Voltage", R.id.targetlist);
        drag(R.id.lv_treeviewlist, "Odometer", R.id.targetlist);
        host.screen().findViewById(R.id.imgbtnGet).performClick();
        host.wait(1300);
        // Once values are shown, dragging a row out of the target list, or within a single list,
        // changes nothing.
        drag(R.id.targetlist, "Battery Voltage", R.id.lv_treeviewlist);
        assertEquals(2, rows(R.id.targetlist).size());
        drag(R.id.lv_treeviewlist, "Max Cell Voltage", R.id.lv_treeviewlist);
        drag(R.id.targetlist, "Battery Voltage", R.id.targetlist);
        assertEquals(2, rows(R.id.targetlist).size());

        host.screen().findViewById(R.id.imgbtnClear).performClick();
        host.settle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Only after Clear is confirmed can Battery Voltage be dragged out onto the left layout.
        drag(R.id.targetlist, "Battery Voltage", R.id.layoutleft);
        assertEquals(Arrays.asList("Odometer: 1234.50 Miles"), rows(R.id.targetlist));
        // The stored entry is now the value row itself, with its newline escaped in the JSON.
        assertEquals("[\"Odometer:\\n1234.50 Miles\"]", stored());

        // A long press on Clear, once confirmed, empties the whole list and the stored text
        // becomes "".
        host.screen().findViewById(R.id.imgbtnClear).performLongClick();
        host.settle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Arrays.asList(), rows(R.id.targetlist));
        assertEquals("", stored());
    }
}
