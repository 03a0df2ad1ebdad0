/*
 * Tests the ECU pages. Tiles on the home page open SubHome with a fragment and a set of tabs, and
 * each tab must subscribe the registers that the car type's DiagAppUI-DataIDMap.json asset lists
 * for that page. page, rows and pageRegisters turn the screen and the asset into strings and
 * arrays to compare. The dongle's command log shows what each action sent. Dongle values are set
 * before connecting, so the car type and the shown values follow from them.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.ui.ecu.EcuDataManager;
import com.cc.ccdtdiagapp.ui.ecu.EcuDataModel;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AndroidHost;
import standin.NewProcessRunner;

@RunWith(NewProcessRunner.class)
public class EcuPagesTest {
    private final AndroidHost host = new AndroidHost();

    /** The page SubHome shows: the fragment's class, then its tab titles. */
    private String page() {
        // A page without tabs gives only the fragment's class name, such as "CustomConfig".
        Fragment fragment = ((FragmentActivity) host.screen()).getSupportFragmentManager().findFragmentById(R.id.centerinside);
        StringBuilder page = new StringBuilder(fragment.getClass().getSimpleName());
        TabLayout tabs = host.screen().findViewById(R.id.simpleTabLayout);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            page.append(i == 0 ? " " : ",").append(tabs.getTabAt(i).getText());
        }
        return page.toString();
    }

    private List<String> rows() {
        RecyclerView list = host.screen().findViewById(R.id.ecuRecycler);
        List<String> rows = new ArrayList<>();
        // Only rows that the RecyclerView has laid out are read, each as "title=value" from its
        // first two text views.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            rows.add(((TextView) row.getChildAt(0)).getText() + "=" + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    private int[] pageRegisters(String carType, String pageId) throws Exception {
        // The asset is an object of groups, each mapping page ids to register arrays. The first
        // group holding pageId wins, and an unknown id fails the test.
        JsonObject map = JsonParser.parseReader(new InputStreamReader(host.app.getAssets().open(carType + "/DiagAppUI-DataIDMap.json"))).getAsJsonObject();
        for (String group : map.keySet()) {
            if (map.getAsJsonObject(group).has(pageId)) {
                return new com.google.gson.Gson().fromJson(map.getAsJsonObject(group).get(pageId), int[].class);
            }
        }
        throw new AssertionError(pageId);
    }

    private void selectTab(int position) {
        ((TabLayout) host.screen().findViewById(R.id.simpleTabLayout)).getTabAt(position).select();
        host.settle();
    }

    @Test
    public void homeTilesOpenTheirPagesSideButtonsSwitchAndBackReturnsHome() {
        Activity home = host.connect();
        Object[][] tiles = {
                {R.id.btnBMS, "ContainerFragment Details,About,Usage"},
                {R.id.btnCar, "ContainerFragment Details,About,Active Config,Usage,Factory Config"},
                {R.id.btnVCM, "ContainerFragment Details,About,SignalsInput,SignalsOutput"},
                {R.id.btnMCU, "ContainerFragment Details,About"},
                {R.id.btnFault, "ContainerFragment Active,List All,List Reset,Snap Shot"},
                {R.id.btnConfig, "CustomConfig"},
                {R.id.btnVDU, "WriteConfig"},
                {R.id.btnDashboard, "ContainerFragment CCDT Settings,High Speed Enable,Car Time,DU Reset"},
                {R.id.btnUpgrade, "UpgradeFragment"}};
        // Back from each page must return to HomePage before the next tile is tried.
        for (Object[] tile : tiles) {
            home.findViewById((Integer) tile[0]).performClick();
            host.settle();
            assertEquals(SubHome.class, host.screen().getClass());
            assertEquals(tile[1], page());
            host.pressBack();
            assertEquals(HomePage.class, host.screen().getClass());
        }
        // The charger tile only toasts and opens no page.
        home.findViewById(R.id.btnCharger).performClick();
        host.settle();
        assertEquals(home.getString(R.string.development_in_progress), ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.btnCar).performClick();
        host.settle();
        // On a SubHome, the side buttons switch the page in place: first the graph, then the
        // battery page.
        host.screen().findViewById(R.id.btnGraph).performClick();
        host.settle();
        assertEquals("GraphFragment", page());
        host.screen().findViewById(R.id.btnBattery).performClick();
        host.settle();
        assertEquals("ContainerFragment Details,About,Usage", page());

        int[] repaints = {0}; // each SubHome that gets the car status repaints the page once
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                repaints[0]++;
            }
        }, new IntentFilter("CAR_STATUS_UI_UPDATE"));
        host.dongle.setCarOnline(false);
        host.settle();
        // A single broadcast shows that only one SubHome received the offline status after all the
        // back presses.
        assertEquals(1, repaints[0]);
    }

    @Test
    public void aSubscribeAnsweredWithASequenceErrorIsSentThreeTimesMoreThenFails() {
        Activity home = host.connect();
        // With this status on every subscribe answer, command 3 must go out once and then three
        // more times, four in all. Afterwards the page must still take input.
        host.dongle.subscribeStatus = 0x0A;
        int before = host.dongle.received.size();
        home.findViewById(R.id.btnCar).performClick();
        host.settle();
        List<Integer> sent = host.dongle.commandsReceived().subList(before, host.dongle.received.size());
        assertEquals(sent.toString(), 4, java.util.Collections.frequency(sent, 3));
        assertTrue(host.screen().findViewById(R.id.btnBattery).isEnabled());
    }

    @Test
    public void everyEcuTabSubscribesItsRegistersAndShowsLiveValues() throws Exception {
        // 12.5 shows as "12.50 MPH", with two decimals and a unit; after a change, a 1300 ms wait
        // must show the new value.
        host.dongle.values.put("Vehicle Speed", 12.5);
        host.connect().findViewById(R.id.btnCar).performClick();
        host.settle();
        assertTrue(rows().toString(), rows().contains("Vehicle Speed=12.50 MPH"));

        host.dongle.values.put("Vehicle Speed", 7.0);
        host.wait(1300);
        assertTrue(rows().toString(), rows().contains("Vehicle Speed=7.00 MPH"));

        Object[][] pages = {
                {R.id.btnVehicle, new String[]{"CarGeneralId", "CarAboutId", "CarConfigurationid", "CarUsageId", "FactoryConfiguration"}},
                {R.id.btnBattery, new String[]{"BMSGeneralId", "BMSAboutId", "BMSUsageId"}},
                {R.id.btn_subhomevcm, new String[]{"VCMGeneralId", "VCMAboutId", "VCMSignalsInputId", "VCMSignalsOutputId"}},
                {R.id.btn_subhomemcu, new String[]{"MCUGeneralId", "MCUAboutId"}}};
        // For every side button, each tab in order must subscribe exactly the registers its page
        // id lists for LiG and show at least one row.
        for (Object[] page : pages) {
            host.screen().findViewById((Integer) page[0]).performClick();
            host.settle();
            String[] ids = (String[]) page[1];
            for (int tab = 0; tab < ids.length; tab++) {
                selectTab(tab);
                assertEquals(ids[tab], Arrays.toString(pageRegisters("LiG", ids[tab])), Arrays.toString(host.dongle.lastSubscribedRegisters()));
                assertNotEquals(ids[tab], 0, rows().size());
            }
        }
    }

    @Test
    public void aFlaCarHasOnlyTheBmsUsageTab() throws Exception {
        // "LTCP" makes the car FLA, so BMS has only a Usage tab and its registers come from the
        // FLA asset.
        host.dongle.values.put("Vehicle Configuration", "LTCP");
        host.connect().findViewById(R.id.btnBMS).performClick();
        host.settle();
        assertEquals("ContainerFragment Usage", page());
        assertEquals(Arrays.toString(pageRegisters("FLA", "BMSUsageId")), Arrays.toString(host.dongle.lastSubscribedRegisters()));
        assertNotEquals(0, rows().size());
    }

    @Test
    public void theMaxUserSocEntryShowsTheChargeLimit() {
        // The Display text of the "Max User SOC" entry under Parameters must become the value
        // under the title "SOC charge Limit".
        List<EcuDataModel> rows = EcuDataManager.extractEcuData("Car", "{\"Parameters\":{\"Max User SOC\":{\"Display\":\"80 %\"}}}");
        assertEquals("SOC charge Limit=80 %", rows.get(0).getTitle() + "=" + rows.get(0).getValue());
    }

    @Test
    public void leavingALivePageUnsubscribesAndComingBackSubscribesAgain() {
        host.connect().findViewById(R.id.btnVCM).performClick();
        host.settle();
        int before = host.dongle.received.size();
        // Leaving the VCM page and coming back must send exactly command 4, then command 3.
        host.leaveAndReturn();
        List<Integer> commands = host.dongle.commandsReceived();
        assertEquals(Arrays.asList(4, 3), commands.subList(before, commands.size()));
    }

    @Test
    public void epsCalibrationWritesOnCruCarsAndSubscribesAgain() throws Exception {
        // "CRU Li" adds the EPS tab as the sixth tab, at index 5.
        host.dongle.values.put("Vehicle Configuration", "CRU Li");
        host.connect().findViewById(R.id.btnCar).performClick();
        host.settle();
        selectTab(5);
        assertEquals("ContainerFragment Details,About,Active Config,Usage,Factory Config,EPS", page());
        int before = host.dongle.received.size();
        host.screen().findViewById(R.id.fab_eps_write).performClick();
        host.settle();
        // Declining the write sends 4 and ends with 3, but never sends 10.
        host.answerDialog(false);
        List<Integer> sent = host.dongle.commandsReceived().subList(before, host.dongle.received.size());
        assertEquals(sent.toString(), 3, (int) sent.get(sent.size() - 1));
        assertTrue(sent.toString(), sent.contains(4) && !sent.contains(10));

        before = host.dongle.received.size();
        host.screen().findViewById(R.id.fab_eps_write).performClick();
        host.settle();
        // Accepting sends 4 before 10 and ends with 3, and both dongle values must be set to 1.
        host.answerDialog(true);
        sent = host.dongle.commandsReceived().subList(before, host.dongle.received.size());
        assertEquals(sent.toString(), 3, (int) sent.get(sent.size() - 1));
        assertTrue(sent.toString(), sent.indexOf(4) < sent.indexOf(10));
        assertEquals(1L, host.dongle.values.get("EPS Command Zero"));
        assertEquals(1L, host.dongle.values.get("VCM NV Memory Write"));
        // After the write, the subscription must be the EPS page's list from the CRU-Li asset.
        assertEquals(Arrays.toString(pageRegisters("CRU-Li", "EPS")), Arrays.toString(host.dongle.lastSubscribedRegisters()));
    }
}
