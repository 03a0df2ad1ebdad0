/*
 * Tests the connect screen and the start of a session end to end. Each test drives the app through
 * host, which starts it, connects to host.dongle, settles pending work and exposes screens,
 * toasts, dialogs and the commands the dongle received. Dongle behaviour is set before the action
 * it must affect, such as refusing a connect or reporting another vehicle configuration.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cc.ccdtdiagapp.ui.ConnectActivity;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import standin.NewProcessRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.AndroidHost;
import standin.StandInDongle;

@RunWith(NewProcessRunner.class)
public class ConnectTest {
    private final AndroidHost host = new AndroidHost();

    /**
     * A found dongle shows as its name and address on two lines.
     */
    private static String row(Activity screen, int position) {
        return ((ListView) screen.findViewById(R.id.list)).getItemAtPosition(position).toString();
    }

    private String text(int id) {
        return ((TextView) host.screen().findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsTheDongleUnbondingItFirstAndRefreshScansAgain() {
        // Making the dongle bonded first means the first row proves that the app unbonded it
        // before listing it.
        shadowOf(host.dongle.device()).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(host.dongle.device()));
        Activity screen = host.startApp();
        assertEquals(StandInDongle.NAME + "\n" + StandInDongle.ADDRESS, row(screen, 0));
        assertEquals(BluetoothDevice.BOND_NONE, host.dongle.device().getBondState());

        // With the dongle out of range, a refresh must end with the empty-list row and the
        // scan_completed text.
        host.dongle.setInRange(false);
        screen.findViewById(R.id.detail_refresh_btn).performClick();
        host.settle();
        assertEquals("No devices found", row(screen, 0));
        assertEquals(screen.getString(R.string.scan_completed), text(R.id.txtdisplay));
    }

    @Test
    public void connectOpensHomePageAndAFailedConnectLetsTheUserTryAgain() {
        // After a refused connect, the app must stay on ConnectActivity and re-enable the list and
        // refresh button, or the retry below could not be clicked.
        host.dongle.refuseConnect();
        Activity screen = host.connect();
        assertEquals(ConnectActivity.class, screen.getClass());
        assertEquals(screen.getString(R.string.BL_connect_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.refresh_again), text(R.id.txtdisplay));
        assertTrue(screen.findViewById(R.id.list).isEnabled());
        assertTrue(screen.findViewById(R.id.detail_refresh_btn).isEnabled());

        host.dongle.acceptConnect();
        screen.findViewById(R.id.detail_refresh_btn).performClick();
        host.settle();
        assertEquals(HomePage.class, host.tapRowAndConfirm().getClass());
    }

    @Test
    public void aPairingRequestOfADeviceTheUserDidNotChooseIsLeftToTheSystem() {
        host.startApp();
        // The request names a device the user never chose, so the app must not answer it with a
        // PIN; the chosen dongle must still connect afterwards.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        host.app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, other), null);
        host.settle();
        assertNull(shadowOf(other).getPin());
        assertEquals(HomePage.class, host.tapRowAndConfirm().getClass());
    }

    @Test
    public void sessionOpensWithTheComputedKeyAndTheHeaderShowsTheVehicle() {
        Activity home = host.connect();
        assertEquals(HomePage.class, home.getClass());
        // Commands 1, 2 and 3 arrive in this order. The second message carries the key at byte 10,
        // the first byte after the 10-byte header, and it must equal 0x12 + 0x34 = 0x46.
        assertEquals(Arrays.asList(1, 2, 3), host.dongle.commandsReceived());
        byte[] access = host.dongle.received.get(1);
        assertEquals(0x12 + 0x34, access[10]);
        assertEquals("LiG", com.cc.ccdtdiagapp.utilities.others.AppConstant.CARTYPE);
        String versions = text(R.id.serialno);
        assertTrue(versions, versions.contains("6.4.3"));
        assertTrue(versions, versions.contains("ZT 2601-001234"));
        assertNotEquals("", text(R.id.txtVariant));
        assertEquals(StandInDongle.NAME, text(R.id.txtDevice));
        assertOnline(true);
    }

    private void assertOnline(boolean online) {
        // Checks which resource the status dot's background was created from, presence_online or
        // presence_offline.
        ImageView dot = host.screen().findViewById(R.id.vcmConnectionLost);
        int expected = online ? android.R.drawable.presence_online : android.R.drawable.presence_offline;
        assertEquals(expected, shadowOf(dot.getBackground()).getCreatedFromResId());
    }

    @Test
    public void anOldDongleLeavesOnlyTheUpgradeTileEnabled() {
        // A dongle version of 1.1.9 must raise the recommendation dialog and leave only btnUpgrade
        // enabled; command 3 is never sent.
        host.dongle.dongleVersion = new byte[]{1, 1, 9};
        Activity home = host.connect();
        assertEquals(home.getString(R.string.dongle_update_recommend), host.answerDialog(true));
        assertTrue(home.findViewById(R.id.btnUpgrade).isEnabled());
        for (int tile : new int[]{R.id.btnBMS, R.id.btnCar, R.id.btnFault, R.id.btnConfig}) {
            assertFalse(home.findViewById(tile).isEnabled());
        }
        assertEquals(Arrays.asList(1, 2), host.dongle.commandsReceived());
    }

    @Test
    public void anInvalidVehicleConfigurationDisablesUpgrade() {
        host.dongle.values.put("Vehicle Configuration", "XXXX");
        host.startApp();
        // The flag is set before the home page opens so that its version check sees a store
        // version.
        PrefManager.setBooleanDefaults("PLAY_STORE_VERSION_AVAILABLE", true, host.app);
        Activity home = host.tapRowAndConfirm();
        assertEquals("Invalid", com.cc.ccdtdiagapp.utilities.others.AppConstant.CARTYPE);
        // checkActivities(true) makes starting an activity that nothing resolves throw; the dialog
        // must still give a message.
        shadowOf(host.app).checkActivities(true); // a phone with neither the store nor any app for market links
        assertTrue(host.answerDialog(true).length() > 0);
        assertFalse(home.findViewById(R.id.btnUpgrade).isEnabled());
    }

    @Test
    public void modulesOlderThanTheTargetsBringTheUpdateRecommendation() {
        // The software version is set below the target the app checks, so the dialog must name the
        // target, 6.4.3.
        host.dongle.values.put("Vehicle Version Software", 0x060402);
        Activity home = host.connect();
        String message = host.answerDialog(true);
        assertTrue(message, message.contains("6.4.3"));
    }

    /**
     * Used to prove that no second HomePage or ConnectActivity was created on host's back stack.
     */
    private int count(Class<? extends Activity> screen) {
        return (int) host.stack().stream().filter(screen::isInstance).count();
    }

    @Test
    public void theCarBackOnlineAsAnotherTypeBringsTheOneHomePageToTheFrontWithItsVariant() {
        host.dongle.values.put("ESS Type", "AC-FLA");
        host.dongle.values.put("Vehicle Configuration", "CRU Lead");
        host.connect();
        assertEquals("6", text(R.id.txtVariant));
        // The first round starts from HomePage; the second starts from a SubHome reached by
        // connecting again.
        for (boolean fromSubHome : new boolean[]{false, true}) {
            if (fromSubHome) {
                // The configuration is reset to "CRU Lead" before connecting so that the switch to
                // "LTFF" below is again a change of type.
                host.dongle.values.put("Vehicle Configuration", "CRU Lead");
                host.tapRowAndConfirm().findViewById(R.id.btnCar).performClick();
                host.settle();
            }
            host.dongle.setCarOnline(false);
            host.settle();
            assertEquals(host.app.getString(R.string.noDiagnostics), ShadowToast.getTextOfLatestToast());
            assertOnline(false);

            host.dongle.values.put("Vehicle Configuration", "LTFF"); // an FLA car
            host.dongle.setCarOnline(true);
            host.settle();
            // The car returning as another type must bring the one existing HomePage to the front,
            // with variant 3 and command 3 sent last.
            assertEquals(HomePage.class, host.screen().getClass());
            assertEquals(1, count(HomePage.class));
            assertOnline(true);
            assertEquals("3", text(R.id.txtVariant));
            List<Integer> commands = host.dongle.commandsReceived();
            assertEquals(Integer.valueOf(3), commands.get(commands.size() - 1));

            // Back from HomePage must close the session with exactly one new toast and leave a
            // single ConnectActivity.
            int toasts = ShadowToast.shownToastCount();
            host.pressBack();
            assertEquals(ConnectActivity.class, host.screen().getClass());
            assertEquals(1, count(ConnectActivity.class));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(host.app.getString(R.string.Dongle_Session_Closed), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aLostLinkOrBackReturnsToTheConnectScreenAndBackThereLeaves() {
        host.connect();
        // A dropped link and a back press from HomePage must both return to ConnectActivity with
        // the session-closed toast.
        host.dongle.dropLink();
        host.settle();
        assertEquals(ConnectActivity.class, host.screen().getClass());
        assertEquals(host.app.getString(R.string.Dongle_Session_Closed), ShadowToast.getTextOfLatestToast());

        host.tapRowAndConfirm();
        host.screen().onBackPressed();
        host.settle();
        assertEquals(ConnectActivity.class, host.screen().getClass());
        assertEquals(host.app.getString(R.string.Dongle_Session_Closed), ShadowToast.getTextOfLatestToast());

        Activity connect = host.screen();
        // Back on the connect screen finishes it and must close the link, with no crash recorded
        // along the way.
        connect.onBackPressed();
        host.settle();
        assertTrue(connect.isFinishing());
        assertFalse(host.dongle.linked());
        assertTrue(host.crashes.toString(), host.crashes.isEmpty());
    }
}
