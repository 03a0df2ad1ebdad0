/*
 * Runs the screen where the user finds a CCDT Bluetooth dongle and connects to it before the home
 * page opens. onStart makes sure Bluetooth is on and the shared CCDTBluetoothManager service is
 * running, then builds the list and starts discovery. The receiver registered in onResume turns
 * discovery results into list rows. Tapping a row and confirming makes the manager connect to that
 * row's address, and the receiver answers that device's pairing request itself. The manager's
 * connection callbacks then open HomePage or reset the list for a new scan. The isDueToPopUp flag,
 * shared by the dialog, receiver and callbacks, stops onPause from unregistering the receiver and
 * cancelling discovery while it is set.
 */
package com.cc.ccdtdiagapp.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.InAppUpdate;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.datamanager.bluetooth.CCDTBluetoothManager;
import com.cc.ccdtdiagapp.ui.header.Header;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.SystemWindow;

/**
 * Lists the CCDT devices found by Bluetooth discovery and connects to the
 * one chosen by the user, then opens the home page.
 */
public class ConnectActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared manager taken from the application context; it holds the Bluetooth service, the
     * connection and the paired-device handling used here. onBackPressed sets it to null, and the
     * refresh button and the dialog's Ok button check for that before using it.
     */
    CCDTBluetoothManager bluetoothMgr;
    ListView pairedListView;
    /**
     * Set in onCreate and passed to the log share and clear dialogs opened from the popup menu.
     */
    Activity mContext;

    Button btnBluetooth;
    SystemWindow systemWindow;

    /**
     * Request code that onActivityResult matches to the system enable-Bluetooth prompt; a result
     * with any other code goes to the in-app update handler.
     */
    private static final int REQUEST_ENABLE_BT =23; //requestCode

    private static final String TAG = "ConnectActivity";
    /**
     * Rows of the device list: each is a device name, a newline and its address, or a single
     * placeholder row when a scan finds nothing. Rows are added only by the receiver; the list is
     * cleared on scan start, connection failure, disconnection and refresh without a manager.
     */
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    Button refresh;
    Button menuButton;
    private BluetoothAdapter mBtAdapter;
    TextView txtScan, txtDisplay;
    private InAppUpdate inAppUpdate;
    private CCDTProgressBar pd;
    /**
     * Set while the confirmation dialog or a pairing request for the chosen dongle is pending;
     * while true, onPause leaves discovery running and the receiver registered. Cancel, a
     * successful connection, a failed connection and the back key clear it.
     */
    boolean isDueToPopUp = false;
    /**
     * Address the user confirmed with Ok; the pairing branch of the receiver acts only for a
     * device with this address, so it stays null until the first confirmation.
     */
    private String chosenAddress;

    /**
     * Gets the manager and closes the screen when the device has no Bluetooth, then starts the
     * in-app update check. An exception here is written to the log file instead of stopping the
     * app.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadSystemUI();

        try{
            bluetoothMgr = CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext());
            mContext = this;
            if (!bluetoothMgr.isBluetoothAvailable()) {
                Toast.makeText(getApplicationContext(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
                finish();
            }

            // Shared progress indicator: the dialog's Ok button shows it, and a pairing request or
            // a failed connection hides it.
            pd = CCDTProgressBar.getInstance();

            //in App Update Available
            inAppUpdate = new InAppUpdate(this);
            inAppUpdate.init();
        }catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File","Subscribe","Exception - " + "onCreate - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * On API 35 and later the status bar is set to black, and the inset setup for connectLayout is
     * applied after setContentView, because it takes a view id from that layout. Older versions
     * only set the layout.
     */
    private void loadSystemUI() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            systemWindow =  new SystemWindow(this);
            systemWindow.makeStatusBarBlack();
            setContentView(R.layout.activity_connect);
            systemWindow.setInsights(R.id.connectLayout);
        }
        else
            setContentView(R.layout.activity_connect);
    }

    /**
     * applyOverrideConfiguration must run before the activity's resources are first read, so the
     * configuration from AppUtility.applyDefaultScreenConfig is applied before the base context is
     * attached.
     */
    @Override
    protected void attachBaseContext(android.content.Context newBase) {
        android.content.res.Configuration overrideConfiguration = AppUtility.applyDefaultScreenConfig(newBase);
        applyOverrideConfiguration(overrideConfiguration);
        super.attachBaseContext(newBase);
    }

    /**
     * Runs on every start, so the Bluetooth checks and the whole UI setup repeat each time the
     * screen comes back: a new list adapter, a fresh discovery and a new connection listener. The
     * manager is fetched again if onBackPressed has set it to null.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if(bluetoothMgr == null)
                bluetoothMgr = CCDTBluetoothManager.getCCDTBluetoothManager(CCDTDiagApp.getAppContext());

            if (!bluetoothMgr.isBluetoothEnabled()) {
                // From API 33 the user is asked through the system enable prompt, and the answer
                // arrives in onActivityResult; on older versions the manager switches Bluetooth on
                // directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //>=
                    try {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); //"android.bluetooth.adapter.action.REQUEST_ENABLE"
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } catch (Exception ex) { FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext()); }
                } else
                    bluetoothMgr.enable();
            }

            // The service is set up and started only when the manager reports none; later starts
            // reuse the running service.
            if(!bluetoothMgr.isServiceAvailable()){
                bluetoothMgr.setupService();
                bluetoothMgr.startService();
            }
            //######## UI Related ########
            loadUiComponents();

        }catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File","Subscribe","Exception - " + "onStart - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        try {

            // Resets four app-wide AppConstant flags to false each time this screen resumes.
            AppConstant.isPrevOnePeriodicReq = false;
            AppConstant.isInvalidEssPopUpShowed = false;
            AppConstant.isStaleVersionWarningPopUpShowed = false;
            AppConstant.versonCheckPopUpShowed = false;

            // Registered here and unregistered in onPause, so discovery and pairing events reach
            // the list only while the screen is in the foreground or a confirmation is pending.
            this.registerForBluetoothActions();
            // The list is disabled when a row is tapped; this turns it back on when rows exist, so
            // a tap that did not end in a connection does not leave the list locked.
            if ((mPairedDevicesArrayAdapter.getCount() > 0) && !pairedListView.isEnabled())
                pairedListView.setEnabled(true);

            // Resume operations of InAppUpdate
            inAppUpdate.resume();

        }catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File","Subscribe","Exception - " + "onResume - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Ends the Bluetooth session before leaving: it disconnects, clears the manager's paired
     * devices and stops discovery. It then sets the manager to null, moves the task to the back,
     * and finishes this activity and the rest of its task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isDueToPopUp = false;
        bluetoothMgr.disconnect();
        bluetoothMgr.removePairedDevices();
        mBtAdapter.cancelDiscovery();
        bluetoothMgr = null;
        try {
            moveTaskToBack(true);
            finishAffinity();
            finishAndRemoveTask();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - " + "onBackPressed - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    @Override
    protected void onPause() {
        try {
            // While a confirmation or pairing is in progress, discovery keeps running and the
            // receiver stays registered, so the pairing request can still be answered.
            if(!isDueToPopUp) {
                mBtAdapter.cancelDiscovery();
                this.unregisterReceiver(mReceiver);
            }
        }catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File","Subscribe","Exception - " + "onPause - " + TAG, CCDTDiagApp.getAppContext());
        }
        super.onPause();
    }

    /**
     * Handles the menu button and the refresh button. On API 29 and 30, refresh first requires
     * location to be on and sends the user to the location settings instead of scanning. Otherwise
     * it asks for Bluetooth if needed, clears the manager's paired devices and starts a new scan.
     * With no manager it empties the list and shows the dongle error.
     */
    public void onClick(View v) {
       int id = v.getId();
       //Menu
       if (id == R.id.menubtn) {
               ThreeDOTAction();
       } else if (id == R.id.detail_refresh_btn) {
                        try {
                            if(bluetoothMgr!=null) {
                                if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.R) && !InternetUtility.locationStatusCheck()) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.enableLocationToast), Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                } else {
                                    if (!bluetoothMgr.isBluetoothEnabled()) {
                                        // Discovery below starts right after the enable request;
                                        // if Bluetooth is not on yet, onActivityResult starts
                                        // discovery again once the user accepts.
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //>=
                                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);//"android.bluetooth.adapter.action.REQUEST_ENABLE"
                                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                        }else
                                            bluetoothMgr.enable();
                                    }
                                    bluetoothMgr.removePairedDevices();
                                    doDiscovery();
                                }
                            }
                            else {
                                mPairedDevicesArrayAdapter.clear();
                                mPairedDevicesArrayAdapter.notifyDataSetChanged();
                                AppUtility.showToastAtCenter(R.string.dongle_err,"",Toast.LENGTH_SHORT,Gravity.CENTER);
                            }

                        }catch (Exception e) {
                            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File","Subscribe","Exception - " + "onClick - " + TAG, CCDTDiagApp.getAppContext());
                        }

        }
    }

    /**
     * Finds the views, wires the click listeners, builds the list adapter, starts a scan and
     * registers the connection callbacks. It needs bluetoothMgr to be set, which onStart makes
     * sure of before calling it. It also resets AppConstant.isCartypeEnabled to false on each
     * call.
     */
    private void loadUiComponents(){
        btnBluetooth = findViewById(R.id.btnBluetooth);
        txtDisplay = findViewById(R.id.txtdisplay);
        txtScan = findViewById(R.id.btnlistviewhead);
        refresh = findViewById(R.id.detail_refresh_btn);

        AppConstant.isCartypeEnabled = false;

        menuButton = findViewById(R.id.menubtn);

        refresh.setOnClickListener(this);
        refresh.setEnabled(true);
        refresh.setClickable(true);

        menuButton.setOnClickListener(this);

        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textDevice = view.findViewById(R.id.textDevice);
                try {
                    // If the row layout has no textDevice view, the exception is logged and the
                    // row is still returned and coloured.
                    textDevice.setId(position);
                }catch (Exception e){
                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File","Subscribe","Exception", CCDTDiagApp.getAppContext());
                }

                // Alternates row colours by position: rows 0, 1 and 2 get invertedGray,
                // lighterGray and invertedGray.
                if (position % 2 == 1) {
                    view.setBackgroundColor(getResources().getColor(R.color.lighterGray));
                } else {
                    view.setBackgroundColor(getResources().getColor(R.color.invertedGray));
                }
                return view;
            }
        };

        pairedListView = findViewById(R.id.list);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        pairedListView.setEnabled(true);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        //remove all paired devices.
        bluetoothMgr.removePairedDevices();

        // The receiver registered in onResume turns the results of this scan into list rows.
        doDiscovery();

        bluetoothMgr.setBluetoothConnectionListener(new CCDTBluetoothManager.BluetoothConnectionListener() {
            // On success the flag is cleared so onPause does its normal cleanup, then HomePage
            // opens and this screen finishes.
            @Override
            public void onDeviceConnected(String name, String address) {
                CCDTDiagApp.hideKeyboard(ConnectActivity.this);
                isDueToPopUp = false;
                Toast.makeText(getApplicationContext(), address + " " + bluetoothMgr.getConnectedDeviceName(), Toast.LENGTH_SHORT).show();
                Intent serverIntent = new Intent(ConnectActivity.this, HomePage.class);
                startActivity(serverIntent);
                finish();
            }
            // After a drop the list is reset and refresh is unlocked, the current session is
            // cleared, and a new ConnectActivity is started.
            @Override
            public void onDeviceDisconnected() {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.Dongle_Session_Closed), Toast.LENGTH_SHORT).show();
                mPairedDevicesArrayAdapter.clear();
                mPairedDevicesArrayAdapter.notifyDataSetChanged();
                pairedListView.setEnabled(true);
                refresh.setClickable(true);
                refresh.setEnabled(true);
                AppUtility.clearCurrentSession();
                Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
                startActivity(intent);
            }
            // Hides the progress shown by the Ok button, empties the list and unlocks both the
            // list and refresh, so the user has to scan again.
            @Override
            public void onDeviceConnectionFailed() {
                isDueToPopUp = false;
                pd.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.BL_connect_failed), Toast.LENGTH_SHORT).show();
                txtDisplay.setText(R.string.refresh_again);
                mPairedDevicesArrayAdapter.clear();
                mPairedDevicesArrayAdapter.notifyDataSetChanged();
                pairedListView.setEnabled(true);
                refresh.setClickable(true);
                refresh.setEnabled(true);
            }
        });
    }

    /**
     * A running scan is cancelled and restarted, so every call leads to a fresh discovery rather
     * than joining one already underway.
     */
    private void doDiscovery() {
        // If we're already discovering, stop it and start again
        if (!mBtAdapter.isDiscovering()) {
            mBtAdapter.startDiscovery();
        } else {
            mBtAdapter.cancelDiscovery();
            mBtAdapter.startDiscovery();
        }
    }

    /**
     * Turns a row tap into a connection request. Because a row is the name, a newline and the
     * address, its last DongleMacAddressLength characters give the address: for "CCDT
     * 01\n00:11:22:33:44:55" that is 00:11:22:33:44:55. Taps are ignored while Bluetooth is off
     * and on the row reading "No devices found".
     */
    private AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            try {
                String rowText = ((TextView) v).getText().toString();
                //17 character MAC address is added as suffix
                if(!bluetoothMgr.isBluetoothEnabled()) {
                    AppUtility.showToastAtCenter(R.string.bluetooth_turn_on, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    return; }
                else if (rowText.equals("No devices found")) { return; }
                else {

                    // The list stays disabled until the dialog is cancelled, the connection fails
                    // or the screen resumes, so a second tap cannot start another attempt.
                    // Discovery is cancelled because a running discovery slows down a connection.
                    pairedListView.setEnabled(false);
                    if (mBtAdapter.isDiscovering()) {
                        mBtAdapter.cancelDiscovery(); }
                        connectCCDTDevice(rowText.substring(rowText.length() - AppConstant.DongleMacAddressLength)); }

            } catch (Exception e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File","Subscribe","Exception - " + "mDeviceClickListener", CCDTDiagApp.getAppContext());
            } }
    };

    /**
     * Shows a modal confirmation for the chosen address and sets isDueToPopUp, so onPause keeps
     * the receiver alive while the dialog is open. Cancel unchecks the row and unlocks the list;
     * Ok starts the connection and shows progress.
     */
    private void connectCCDTDevice(String selectedItem) {
        isDueToPopUp = true;
        txtDisplay.setText("");
        AlertDialog.Builder builder = new AlertDialog.Builder(ConnectActivity.this);
        builder.setTitle(getResources().getString(R.string.confirm_pair));
        builder.setMessage(getResources().getString(R.string.connect_device));
        builder.setNegativeButton("Cancel",
                (dialog, id)-> {
                    int checkedIndex= pairedListView.getCheckedItemPosition();
                    pairedListView.setItemChecked(checkedIndex,false);
                    pairedListView.setEnabled(true);
                    isDueToPopUp = false;
                });
        builder.setPositiveButton("Ok",
                (dialog, id)-> {
                    if (bluetoothMgr != null) {
                        // The address is stored before connect is called, so a pairing request
                        // raised during the connection already matches it in the receiver.
                        chosenAddress = selectedItem;
                        bluetoothMgr.connect(selectedItem);
                        pd.showProgress(ConnectActivity.this);
                    } else {
                        AppUtility.showToastAtCenter(R.string.refresh_again, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                        mPairedDevicesArrayAdapter.clear();
                        mPairedDevicesArrayAdapter.notifyDataSetChanged();
                    }
                });
        AlertDialog alertDialog = builder.create();
        // Neither a touch outside nor the back key closes the dialog, so it ends only through Ok
        // or Cancel.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Handles adapter-state, discovery and pairing broadcasts while registered. Discovery start
     * clears the list and locks refresh. Each device found that is not bonded, has a name
     * containing "CCDT" and is not yet listed adds a row. Discovery end unlocks refresh and adds a
     * placeholder row if nothing was found. Any exception is logged, so one bad broadcast does not
     * stop the screen.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                try {
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // ERROR is the default when the extra is missing; it matches no case, so
                        // no toast is shown.
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        Log.i("state", "" + state);

                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                            AppUtility.showToastAtCenter(R.string.bluetooth_state_off,"",Toast.LENGTH_SHORT,Gravity.CENTER); break;

                            case BluetoothAdapter.STATE_TURNING_OFF:
                            AppUtility.showToastAtCenter(R.string.bluetooth_turning_off,"",Toast.LENGTH_SHORT,Gravity.CENTER); break;

                            case BluetoothAdapter.STATE_ON:
                            AppUtility.showToastAtCenter(R.string.bluetooth_state_on,"",Toast.LENGTH_SHORT,Gravity.CENTER); break;

                            case BluetoothAdapter.STATE_TURNING_ON:
                            AppUtility.showToastAtCenter(R.string.bluetooth_turning_on,"",Toast.LENGTH_SHORT,Gravity.CENTER); break;
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                        // Refresh stays locked for the whole scan, so a second discovery cannot be
                        // started over the first.
                        refresh.setClickable(false);
                        refresh.setEnabled(false);
                        mPairedDevicesArrayAdapter.clear();
                        mPairedDevicesArrayAdapter.notifyDataSetChanged();
                        txtDisplay.setText("Scanning Started");
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        refresh.setClickable(true);
                        refresh.setEnabled(true);
                        txtDisplay.setText(getResources().getString(R.string.scan_completed));
                        if (mPairedDevicesArrayAdapter.isEmpty()) {
                            // The placeholder text is the launching intent's no_devices_found
                            // extra when present, else the literal "No devices found". It is added
                            // only when the scan produced no rows at all.
                            String noDevices = getIntent().getStringExtra("no_devices_found");
                            noDevices = noDevices ==null ? "No devices found" : noDevices;
                            mPairedDevicesArrayAdapter.add(noDevices);
                            mPairedDevicesArrayAdapter.notifyDataSetChanged();
                        }
                    } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Bonded devices are skipped here, so they never get a row.
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            // already paired device, so don't add to array adapter
                        } else {
                            txtDisplay.setText(getResources().getString(R.string.scan_progress));
                            refresh.setClickable(false);
                            refresh.setEnabled(false);
                            String devicename = device.getName();
                            if (devicename != null) {
                                    // Only names containing "CCDT" are listed; devices without a
                                    // name are dropped because getName can return null.
                                    if (devicename.contains("CCDT")) {
                                try {
                                    // Compares the full row text with every existing row, so a
                                    // device reported several times in one scan is listed once.
                                    // Two devices with the same name still get two rows because
                                    // their addresses differ.
                                    String deviceRow = device.getName() + "\n" + device.getAddress();
                                    boolean isExist = false;
                                    int index = 0;
                                    while (index < mPairedDevicesArrayAdapter.getCount()) {
                                        if (mPairedDevicesArrayAdapter.getItem(index).equals(deviceRow)) {
                                            isExist = true;
                                        }
                                        index++;
                                    }
                                    if (!isExist) {
                                        mPairedDevicesArrayAdapter.add(deviceRow);
                                        mPairedDevicesArrayAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    Log.e("CCDT :", "Exception -->" + e);
                                }
                            }
                            }
                        }
                    } else  if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Only the dongle the user confirmed is bonded with the PIN fixed in the
                        // code; any other device's request is left to the system pairing dialog.
                        if (!btDevice.getAddress().equals(chosenAddress)) return;
                        // Keeps onPause from cancelling discovery and unregistering the receiver
                        // while bonding runs, and hides the progress shown by the Ok button.
                        isDueToPopUp = true;
                        pd.hideProgress();
                        // abortBroadcast then stops the ordered broadcast reaching lower-priority
                        // receivers, so the system pairing dialog does not open. This only works
                        // because the filter priority is high.
                        btDevice.setPin(AppConstant.PASSKEY.getBytes());
                        btDevice.createBond();
                        abortBroadcast();
                        Log.i(TAG,"After Pairing");
                   }

                } catch (Exception e){
                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File","Subscribe","Exception", CCDTDiagApp.getAppContext());
                }
            }
        }
    };

    /**
     * Registers mReceiver with one filter for pairing, disconnection, discovery and adapter-state
     * actions. onResume calls it each time the screen resumes, and a failure to register is logged
     * rather than thrown.
     */
    public void  registerForBluetoothActions(){
        try {

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Priority affects only ordered broadcasts such as the pairing request; the discovery
            // and state broadcasts arrive the same way at any priority.
            filter.setPriority(1000);
            ConnectActivity.this.registerReceiver(mReceiver,filter);
        }catch (Exception ex){
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File","Subscribe","Exception", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Opens the three-dot popup under menuButton. The menu is first passed through
     * onPrepareOptionsMenu, so the same visibility rules apply as for an options menu.
     * action_settings shows AppConstant.DiagAppVersion in a toast, and share and clear open the
     * Header log dialogs.
     */
    public void ThreeDOTAction(){
        try {
            PopupMenu popup = new PopupMenu(ConnectActivity.this, this.menuButton);
            //Inflating the Popup using xml file
            popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());

            onPrepareOptionsMenu(popup.getMenu());

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {

                        // The checks are separate ifs; an item matches at most one id, and true is
                        // returned for every item, including ones with no branch here.
                        if(item.getItemId() == R.id.action_settings) {
                            AppUtility.showToastAtCenter(R.string.ccdt_app_version,AppConstant.DiagAppVersion,Toast.LENGTH_SHORT,Gravity.CENTER);
                        }
                        if(item.getItemId() == R.id.action_share) {
                            Header.showLogDialog(mContext);
                        }
                        if(item.getItemId() == R.id.action_clear) {
                            Header.clearLogDialog(mContext);
                        }
                    } catch (Exception e) {
                        FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                    }
                    return true;
                }
            });
            //displaying the popup
            popup.show();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File","Subscribe","Exception - " + "ThreeDOTAction - " + TAG, CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Always hides the action_dongle and action_btfw items. The share and clear items are shown
     * only when PrefManager reports logging as enabled, and hidden otherwise. The null check
     * covers only the share item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemDongle = menu.findItem(R.id.action_dongle);
        MenuItem menuItemBtFw = menu.findItem(R.id.action_btfw);

        menuItemDongle.setVisible(false);
        menuItemBtFw.setVisible(false);

        MenuItem menuItemInfo = menu.findItem(R.id.action_share);
        MenuItem menuItemClear = menu.findItem(R.id.action_clear);

        //clear log menu icon control
        if(menuItemInfo!=null) {
            if(PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
                menuItemInfo.setVisible(true);
                menuItemClear.setVisible(true);
            }else {
                menuItemInfo.setVisible(false);
                menuItemClear.setVisible(false);
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the in-app update helper created in onCreate.
        inAppUpdate.destroy();
    }

    /**
     * A result for REQUEST_ENABLE_BT restarts discovery only when the user turned Bluetooth on,
     * and it is never forwarded. Every other result goes to the in-app update handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (requestCode == REQUEST_ENABLE_BT) {
                if (resultCode == RESULT_OK) {
                    doDiscovery();
                }
                return;
            }
            //In App update response
            inAppUpdate.activityResult(requestCode, resultCode, data);
        }catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File","Subscribe","Exception - " + "onActivityResult - " + TAG, CCDTDiagApp.getAppContext());
        }
    }


}
