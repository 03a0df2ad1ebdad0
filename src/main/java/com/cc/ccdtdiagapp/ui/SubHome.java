/*
 * Hosts the diagnostics sub-home screen: a column of menu buttons on the side and one central
 * fragment slot that shows the chosen section. onCreate sets the layout and registers a local
 * receiver for "CAR_STATUS". It then reads the "clickedItem" extra, wires the buttons and loads
 * the header plus the section fragment for that item. Each fragment load disables the menu, and
 * the next "CAR_STATUS" broadcast re-enables it and re-broadcasts "CAR_STATUS_UI_UPDATE". Child
 * fragments report their selected page through sendPageNumber, which fills the shared
 * RequestParams with a subscribe or fault command and sends it through
 * AppUtility.sendRequestToService. Static pause and resume flags and AppConstant flags are the
 * state shared with the rest of the app.
 */
package com.cc.ccdtdiagapp.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.customconfig.CustomConfig;
import com.cc.ccdtdiagapp.ui.graph.GraphFragment;
import com.cc.ccdtdiagapp.ui.header.Header;
import com.cc.ccdtdiagapp.ui.share.ShareFileFragment;
import com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment;
import com.cc.ccdtdiagapp.ui.writeconfig.WriteConfig;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndResUtilities;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.SystemWindow;

import java.util.ArrayList;

/**
 * Acts as the click listener for every menu button, and also implements the two fragment callbacks
 * that report a page position: one from ContainerFragment and one from the share page.
 */
public class SubHome extends AppCompatActivity implements View.OnClickListener, ContainerFragment.SendPageNumber, ShareFileFragment.SendPageNoAfterShare {
    /**
     * Name of the current section, such as "Car", "BMS" or "Fault". It starts from the launching
     * intent's extra and is overwritten on each menu click. If the extra is missing, it stays null
     * and the switch in callHomeAction throws, which is caught and logged, so no section fragment
     * is loaded.
     */
    public String clickedItem;
    private Intent intent;
    private Button btnVehicle, btnBattery, btnWrite, btnFault, btnConfig, btnGraph, btnUpgrade, btn_subhomevcm, btn_subhomemcu, btnAppSettings;
    public Button resetFaultsBtn, clearFaultsBtn;
    private Button buttonthreedot;

    /**
     * Set in onPause only when ContainerFragment has flagged itself paused. onResume turns it back
     * into isAppResumed = true. Nothing in this class ever sets isAppResumed back to false.
     */
    public static boolean isAppPaused = false;
    public static boolean isAppResumed = false;
    private Context mContext;
    SystemWindow systemWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context, not the activity, is kept and used for the SessionID preference
        // reads inside the fault dialogs.
        mContext = this.getApplicationContext();
        // initView must run first: it sets the content view, finds the buttons and fills
        // clickedItem, and onLoad depends on all of these.
        initView();
        onLoad();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The default screen configuration is applied before super.attachBaseContext, so every
        // resource this activity later loads resolves against it.
        final Configuration newConfig = AppUtility.applyDefaultScreenConfig(context);
        applyOverrideConfiguration(newConfig);
        super.attachBaseContext(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the service the screen cannot request data, so the activity closes. There is no
        // return after finish(), so the pause-flag handling below still runs in that case.
        if (!CCDTReqAndRespManager.isServiceAvailable()) {
            Toast.makeText(this.getApplicationContext(), "Service is not available", Toast.LENGTH_SHORT).show();
            finish();
        }
        if (isAppPaused) {
            isAppPaused = false;
            isAppResumed = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The unsubscribe request goes out only when the container fragment marked itself paused.
        // The matching flag is consumed in onResume.
        if (ContainerFragment.isContainerPaused) {
            isAppPaused = true;
            AppUtility.sendUnsubscribeRequest();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in initView; both use the LocalBroadcastManager of the
        // application context, so the same instance is unregistered.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(subhomeMessageReceiver);
    }

    @Override
    public void onBackPressed() {
        // Before the default back handling finishes the activity, marks the invalid-ESS,
        // stale-version and version-check popups as already shown in shared static state.
        AppConstant.isInvalidEssPopUpShowed = true;
        AppConstant.isStaleVersionWarningPopUpShowed = true;
        AppConstant.versonCheckPopUpShowed=true;
        super.onBackPressed();
    }

    private void initView() {
        // loadSystemUI calls setContentView, so it must come before any findViewById below, or
        // every lookup would return null.
        loadSystemUI();
        try {
            IntentFilter statusIntentFilter = new IntentFilter();
            // Only "CAR_STATUS" is registered, so subhomeMessageReceiver never sees other actions
            // from this registration.
            statusIntentFilter.addAction("CAR_STATUS");

            // Registers the car status receiver and its intent filter
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(subhomeMessageReceiver, statusIntentFilter);


            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                extras.getString("cartype");
                // Stays null when the activity was started without extras.
                clickedItem = extras.getString("clickedItem");
            }
        } catch (Exception e) {
            // A failure here is logged, and the button lookup and wiring below still run.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - initView(1) - SubHome", CCDTDiagApp.getAppContext());
        }

        btnVehicle = findViewById(R.id.btnVehicle);
        btnBattery = findViewById(R.id.btnBattery);
        btnFault = findViewById(R.id.btnFault);
        btnConfig = findViewById(R.id.btnConfig);
        btnWrite = findViewById(R.id.btnWrite);
        btnGraph = findViewById(R.id.btnGraph);
        btnUpgrade = findViewById(R.id.btnUpgrade);
        btn_subhomevcm = findViewById(R.id.btn_subhomevcm);
        btn_subhomemcu = findViewById(R.id.btn_subhomemcu);
        btnAppSettings = findViewById(R.id.btnAppSettings);
        clearFaultsBtn = findViewById(R.id.clearFaults);
        resetFaultsBtn = findViewById(R.id.resetFaults);
        btnVehicle.setOnClickListener(this);
        btnBattery.setOnClickListener(this);
        btnFault.setOnClickListener(this);
        btnConfig.setOnClickListener(this);
        btnGraph.setOnClickListener(this);
        btnWrite.setOnClickListener(this);
        btn_subhomevcm.setOnClickListener(this);
        btn_subhomemcu.setOnClickListener(this);
        btnAppSettings.setOnClickListener(this);
        btnUpgrade.setOnClickListener(this);
        // Clear-faults flow: a confirmation dialog whose "No" button does nothing beyond
        // dismissing. "YES" records "Faults_ClearFaults" under the "ResponseFor" preference, the
        // same key that sendPageRequest reads and writes. It then starts a write request for the
        // single variable "Faults Clear Faults" with value 1.
        clearFaultsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(SubHome.this);
                builder1.setTitle(getResources().getString(R.string.confirmation));
                builder1.setMessage(getResources().getString(R.string.clear_faults));
                builder1.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder1.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PrefManager.setStringDefaults("ResponseFor", "Faults_ClearFaults", getApplicationContext());

                        ArrayList<Object> varName = new ArrayList<>();
                        varName.add("Faults Clear Faults");
                        ArrayList<Object> valueToBeWritten = new ArrayList<>();
                        valueToBeWritten.add(1);
                        // The session ID comes from preferences at click time. The name list and
                        // value list each hold one entry, matched by position.
                        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.WRITE_REQUEST_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", mContext), 0, 0, 1, varName, valueToBeWritten, new byte[0], "Subscribe", "Write Request"); //To write the parameters
                    }
                });
                AlertDialog alert1 = builder1.create();
                alert1.show();

            }
        });

        // Reset-fault-counts flow, built like the clear-faults dialog above. Here the
        // "ResponseFor" value and the variable name are the same string,
        // "Faults_ClearFaultCounts".
        resetFaultsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(SubHome.this);
                builder1.setTitle(getResources().getString(R.string.confirmation));
                builder1.setMessage(getResources().getString(R.string.reset_fault));
                builder1.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder1.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PrefManager.setStringDefaults("ResponseFor", "Faults_ClearFaultCounts", getApplicationContext());

                        ArrayList<Object> varName = new ArrayList<>();
                        varName.add("Faults_ClearFaultCounts");
                        ArrayList<Object> valueToBeWritten = new ArrayList<>();
                        valueToBeWritten.add(1);
                        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.WRITE_REQUEST_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", mContext), 0, 0, 1, varName, valueToBeWritten, new byte[0], "Subscribe", "Write Request"); //To write the parameters

                    }
                });
                AlertDialog alert1 = builder1.create();
                alert1.show();

            }
        });

        // Sets the upgrade button's starting state; leftScrollEnable re-runs the same check later.
        upgradeFeatureAvailabilityCheck();
    }

    /**
     * Decides the upgrade button's enabled state and opacity. An "Invalid" car type always
     * disables it. The "IS_VEHICLE_UPDATE_FEATURE_DISABLE" preference is read only when an
     * internet connection is detected. Example: car type valid, device offline, preference true →
     * the button ends enabled at alpha 1.0. If CARTYPE is null, equals throws, the exception is
     * logged and the button keeps its prior state.
     */
    private void upgradeFeatureAvailabilityCheck() {

        try {
            if (AppConstant.CARTYPE.equals("Invalid")) {
                btnUpgrade.setEnabled(false);
                btnUpgrade.setClickable(false);
                btnUpgrade.setAlpha(0.175f);
                return;
            }

            if (InternetUtility.checkInternetConnection(CCDTDiagApp.getAppContext())) {
                boolean isVehicleUpdateDisabled = PrefManager.getBooleanDefault("IS_VEHICLE_UPDATE_FEATURE_DISABLE", this.getApplicationContext());
                if (isVehicleUpdateDisabled) {
                    btnUpgrade.setEnabled(false);
                    btnUpgrade.setClickable(false);

                    btnUpgrade.setAlpha(0.175f);
                    return;
                }
            }

            btnUpgrade.setEnabled(true);
            btnUpgrade.setClickable(true);
            btnUpgrade.setAlpha(1.0f);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - upgradeFeatureAvailabilityCheck - SubHome", CCDTDiagApp.getAppContext());
        }
    }

    private void onLoad() {
        try {
            // The header goes into the title area, and the section fragment goes into the center
            // slot chosen by callHomeAction.
            loadFragment(new Header(), "Header", R.id.titleLayout);
            callHomeAction(clickedItem);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onLoad - SubHome", CCDTDiagApp.getAppContext());
        }
    }

    private void callHomeAction(String clickedItem) {
        // Both fault buttons start hidden; sendPageRequest shows them again when the Fault page
        // reports a position.
        clearFaultsBtn.setVisibility(View.INVISIBLE);
        resetFaultsBtn.setVisibility(View.INVISIBLE);
        CCDTDiagApp.hideKeyboard(SubHome.this);

        new ContainerFragment();

        try {
            // Maps the section name to a case number, then the second switch activates the
            // matching button and loads the matching fragment. Example: "Fault" → 4 → btnFault is
            // highlighted and a ContainerFragment tagged "Fault" is loaded. "Graph" and any
            // unknown name leave num at -1, so nothing is highlighted or loaded.
            int num = -1;
            switch (clickedItem) {
                case "Car":
                    num = 3;
                    break;
                case "BMS":
                    num = 0;
                    break;
                case "Fault":
                    num = 4;
                    break;
                case "Config":
                    num = 7;
                    break;
                case "Write":
                    num = 6;
                    break;
                case "VCM":
                    num = 1;
                    break;
                case "MCU":
                    num = 2;
                    break;
                case "Settings":
                    num = 5;
                    break;
                case "Upgrade":
                    num = 8;
                    break;
            }

            switch (num) {
                case 0:
                    btnBattery.setActivated(true);
                    loadFragment(new ContainerFragment(), "BMS", R.id.centerinside);
                    break;
                case 1:
                    btn_subhomevcm.setActivated(true);
                    loadFragment(new ContainerFragment(), "VCM", R.id.centerinside);
                    break;
                case 2:
                    btn_subhomemcu.setActivated(true);
                    loadFragment(new ContainerFragment(), "MCU", R.id.centerinside);
                    break;
                case 3:
                    btnVehicle.setActivated(true);
                    loadFragment(new ContainerFragment(), "Car", R.id.centerinside);
                    break;
                case 4:
                    btnFault.setActivated(true);
                    loadFragment(new ContainerFragment(), "Fault", R.id.centerinside);
                    break;
                case 5:
                    // Settings, Config and Upgrade send an unsubscribe before loading, matching
                    // the same three cases in onClick.
                    AppUtility.sendUnsubscribeRequest();
                    btnAppSettings.setActivated(true);
                    loadFragment(new ContainerFragment(), "Settings", R.id.centerinside);
                    break;
                case 6:
                    btnWrite.setActivated(true);
                    loadFragment(new WriteConfig(), "WriteConfig", R.id.centerinside);
                    break;
                case 7:
                    AppUtility.sendUnsubscribeRequest();
                    btnConfig.setActivated(true);
                    loadFragment(new CustomConfig(), "CustomConfig", R.id.centerinside);
                    break;
                case 8:
                    AppUtility.sendUnsubscribeRequest();
                    btnUpgrade.setActivated(true);
                    loadFragment(new UpgradeFragment(), "UpgradeHome", R.id.centerinside);
                    break;
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Clears the highlight on all ten menu buttons so that only the one activated next appears
     * selected. The two fault buttons are not part of this set.
     */
    private void cleanAllButtonStates() {
        btnVehicle.setActivated(false);
        btnBattery.setActivated(false);
        btnFault.setActivated(false);
        btnConfig.setActivated(false);
        btnWrite.setActivated(false);
        btnGraph.setActivated(false);
        btnUpgrade.setActivated(false);
        btn_subhomevcm.setActivated(false);
        btn_subhomemcu.setActivated(false);
        btnAppSettings.setActivated(false);
    }

    @Override
    public void onClick(View v) {
        // The order matters: all highlights are cleared first, then the clicked view is activated,
        // leaving exactly one highlighted button.
        cleanAllButtonStates();
        v.setActivated(true);
        clearFaultsBtn.setVisibility(View.INVISIBLE);
        resetFaultsBtn.setVisibility(View.INVISIBLE);
        CCDTDiagApp.hideKeyboard(SubHome.this);
        switch (v.getId()) {
            case R.id.btnVehicle:
                clickedItem = "Car";
                loadFragment(new ContainerFragment(), "Car", R.id.centerinside);
                break;
            case R.id.btnBattery:
                clickedItem = "BMS";
                loadFragment(new ContainerFragment(), "BMS", R.id.centerinside);
                break;
            case R.id.btnFault:
                clickedItem = "Fault";
                loadFragment(new ContainerFragment(), "Fault", R.id.centerinside);
                break;
            case R.id.btnConfig:
                // Config, Settings and Upgrade stop the current subscription first. The data
                // sections keep it running until the new page sends its own request.
                AppUtility.sendUnsubscribeRequest();
                clickedItem = "Config";
                loadFragment(new CustomConfig(), "CustomConfig", R.id.centerinside);
                break;
            case R.id.btnWrite:
                clickedItem = "Write";
                loadFragment(new WriteConfig(), "WriteConfig", R.id.centerinside);
                break;
            case R.id.btnGraph:
                clickedItem = "Graph";
                // Graph is reachable only from here; callHomeAction has no case for it.
                loadFragment(new GraphFragment(), "Graph", R.id.centerinside);

                break;
            case R.id.btn_subhomevcm:
                clickedItem = "VCM";
                loadFragment(new ContainerFragment(), "VCM", R.id.centerinside);
                break;
            case R.id.btn_subhomemcu:
                clickedItem = "MCU";
                loadFragment(new ContainerFragment(), "MCU", R.id.centerinside);
                break;
            case R.id.btnAppSettings:
                AppUtility.sendUnsubscribeRequest();
                clickedItem = "Settings";
                loadFragment(new ContainerFragment(), "Settings", R.id.centerinside);
                break;
            case R.id.btnUpgrade:
                AppUtility.sendUnsubscribeRequest();
                clickedItem = "Upgrade";
                loadFragment(new UpgradeFragment(), "UpgradeHome", R.id.centerinside);
                break;

            default:
                break;
        }
    }

    /**
     * Fires when "CAR_STATUS" arrives. It re-enables the menu that loadFragment disabled, then
     * forwards a "CAR_STATUS_UI_UPDATE" broadcast on the same local manager.
     */
    private BroadcastReceiver subhomeMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if (broadcastAction.equals("CAR_STATUS")) {
                leftScrollEnable();
                Intent intent_repaint = new Intent("CAR_STATUS_UI_UPDATE");
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent_repaint);
            }

        }
    };

    /**
     * Called at the start of every fragment load. The menu stays unusable until a "CAR_STATUS"
     * broadcast runs leftScrollEnable, which stops a second section switch while one is still
     * loading.
     */
    public void leftScrollDisable() {
        btnVehicle.setClickable(false);
        btnBattery.setClickable(false);
        btnFault.setClickable(false);
        btnConfig.setClickable(false);
        btnWrite.setClickable(false);
        btnGraph.setClickable(false);
        btnUpgrade.setClickable(false);
        btn_subhomevcm.setClickable(false);
        btn_subhomemcu.setClickable(false);
        btnAppSettings.setClickable(false);

        btnVehicle.setEnabled(false);
        btnBattery.setEnabled(false);
        btnFault.setEnabled(false);
        btnConfig.setEnabled(false);
        btnWrite.setEnabled(false);
        btnGraph.setEnabled(false);
        btnUpgrade.setEnabled(false);
        btn_subhomevcm.setEnabled(false);
        btn_subhomemcu.setEnabled(false);
        btnAppSettings.setEnabled(false);
    }

    /**
     * Undoes leftScrollDisable for all ten menu buttons. The upgrade button is forced on first,
     * and the availability check that follows then settles its final state and opacity.
     */
    public void leftScrollEnable() {
        btnVehicle.setEnabled(true);
        btnBattery.setEnabled(true);
        btnFault.setEnabled(true);
        btnConfig.setEnabled(true);
        btnWrite.setEnabled(true);
        btnGraph.setEnabled(true);
        btn_subhomevcm.setEnabled(true);
        btn_subhomemcu.setEnabled(true);
        btnAppSettings.setEnabled(true);

        btnVehicle.setClickable(true);
        btnBattery.setClickable(true);
        btnFault.setClickable(true);
        btnConfig.setClickable(true);
        btnWrite.setClickable(true);
        btnGraph.setClickable(true);
        btn_subhomevcm.setClickable(true);
        btn_subhomemcu.setClickable(true);
        btnAppSettings.setClickable(true);

        btnUpgrade.setEnabled(true);
        btnUpgrade.setClickable(true);

        // The upgrade button may be disabled again depending on car type and settings
        upgradeFeatureAvailabilityCheck();
    }

    /**
     * True if at least one menu button is enabled. After leftScrollDisable this is false. After
     * leftScrollEnable it is true, because nine buttons are enabled there whatever the upgrade
     * check decides.
     */
    public boolean checkForClickableOfButtons() {
        return (btnVehicle.isEnabled() || btnBattery.isEnabled() || btnFault.isEnabled() || btnConfig.isEnabled()
                || btnWrite.isEnabled() || btnGraph.isEnabled()
                || btnUpgrade.isEnabled() || btn_subhomevcm.isEnabled() || btn_subhomemcu.isEnabled() || btnAppSettings.isEnabled());
    }

    /**
     * Swaps the center slot's content. It clears the container-paused flag, locks the menu, passes
     * job to the fragment as "homepage" and uses the same string as the fragment tag. The third
     * parameter is the container view id. The transaction is not added to the back stack, and
     * commit() applies it asynchronously.
     */
    public void loadFragment(Fragment loadinsideFragment, String job, int centerinside) {
        try {
            ContainerFragment.isContainerPaused = false;
            leftScrollDisable();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("homepage", job);
            loadinsideFragment.setArguments(bundle);
            fragmentTransaction.replace(centerinside, loadinsideFragment, job);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - loadFragment - SubHome", CCDTDiagApp.getAppContext());
        }
    }

    @Override
    public void sendPageNumber(int position, String clickedButton) {
        sendPageRequest(position, clickedButton);
    }

    /**
     * Turns a section name plus page position into one request. For Fault pages it sets
     * "ResponseFor" and a fault-list command. For BMS, MCU, VCM and Car it sets a subscribe
     * command with the page id and AppConstant.PERIODICITY, then sends.
     */
    private void sendPageRequest(int position, String clickedButton) {
        Context pContext;
        try {
            pContext = this.getApplicationContext();

            // When the share page is open, it is popped off the back stack once and the flag is
            // cleared before the new request is built.
            if (AppConstant.isSharePageOpened) {
                AppConstant.isSharePageOpened = false;
                FragmentManager manager = getSupportFragmentManager();
                if(manager != null) {
                    manager.popBackStack();
                }
            }

        // The Fault section shows its two action buttons. Only positions 0 to 3 are handled; any
        // other position sends nothing.
        if (clickedButton.equals("Fault")) {
            clearFaultsBtn.setVisibility(View.VISIBLE);
            resetFaultsBtn.setVisibility(View.VISIBLE);
            ArrayList<Object> dtrcLastEntryObject = new ArrayList<Object>();
            dtrcLastEntryObject.add(30);
            switch (position) {
                case 0:
                    // The active-fault request is skipped while "ResponseFor" still says
                    // "Fault_Attribute_Download", so that pending reply is not relabelled.
                    if (!PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext()).equals("Fault_Attribute_Download")) {
                        PrefManager.setStringDefaults("ResponseFor", "ActiveFault", CCDTDiagApp.getAppContext());
                        CCDTReqAndResUtilities.setRequestParametersForActiveFaults(AppConstant.PERIODICITY, this.getApplicationContext());
                    }
                    break;
                case 1:
                    PrefManager.setStringDefaults("ResponseFor", "FAULTLIST_ALL_COMMAND_ID", CCDTDiagApp.getAppContext());
                    // Positions 1 to 3 each store a label under "ResponseFor", set a fault-list
                    // command with an empty id and 0, and send it at once.
                    RequestParams.getRequestParams(this.getApplicationContext()).setRequestParams(AppConstant.FAULTLIST_ALL_COMMAND_ID, "", 0);
                    AppUtility.sendRequestToService(pContext);
                    break;
                case 2:
                    PrefManager.setStringDefaults("ResponseFor", "FAULTLIST_SINCE_RESET_COMMAND_ID", CCDTDiagApp.getAppContext());
                    RequestParams.getRequestParams(this.getApplicationContext()).setRequestParams(AppConstant.FAULTLIST_SINCE_RESET_COMMAND_ID, "", 0);
                    AppUtility.sendRequestToService(pContext);
                    break;
                case 3:
                    PrefManager.setStringDefaults("ResponseFor","FAULT_SNAPSHOT_LIST_COMMAND_ID", CCDTDiagApp.getAppContext());
                    RequestParams.getRequestParams(this.getApplicationContext()).setRequestParams(AppConstant.FAULT_SNAPSHOT_LIST_COMMAND_ID, "", 0);
                    AppUtility.sendRequestToService(pContext);
                    break;
            }
        } else if (clickedButton.equals("BMS")) {
            // These car types always request the BMS usage page
            if(AppConstant.CARTYPE.equals(AppConstant.FLAGolf)||
              AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
                position = 2;
            }
            // Example: car type FLAGolf with position 0 becomes position 2, so "BMSUsageId" is
            // subscribed. A position outside 0 to 2 matches no case, yet the send below still runs
            // with whatever RequestParams already held.
            switch (position) {
                case 0:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"BMSGeneralId", AppConstant.PERIODICITY);
                    break;
                case 1:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"BMSAboutId", AppConstant.PERIODICITY);
                    break;

                case 2:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"BMSUsageId", AppConstant.PERIODICITY);
                    break;

            }
            AppUtility.sendRequestToService(pContext);
        } else if (clickedButton.equals("MCU")) {
            // MCU pages use the same three-position layout as BMS. An unmatched position again
            // sends the previous request parameters.
            switch (position) {
                case 0:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"MCUGeneralId", AppConstant.PERIODICITY);
                    break;

                case 1:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"MCUAboutId", AppConstant.PERIODICITY);
                    break;

                case 2:

                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"MCUUsageId", AppConstant.PERIODICITY);
                    break;

            }
            AppUtility.sendRequestToService(pContext);
        } else if (clickedButton.equals("VCM")) {
            // VCM has four pages, with signal inputs and outputs at positions 2 and 3.
            switch (position) {
                case 0:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"VCMGeneralId", AppConstant.PERIODICITY);
                    break;

                case 1:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"VCMAboutId", AppConstant.PERIODICITY);
                    break;

                case 2:

                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"VCMSignalsInputId", AppConstant.PERIODICITY);
                    break;

                case 3:

                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"VCMSignalsOutputId", AppConstant.PERIODICITY);
                    break;

            }
            AppUtility.sendRequestToService(pContext);
        } else if (clickedButton.equals("Car")) {
            // Car has six pages, from general at position 0 to EPS at position 5.
            switch (position) {
                case 0:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"CarGeneralId", AppConstant.PERIODICITY);
                    break;

                case 1:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"CarAboutId", AppConstant.PERIODICITY);
                    break;

                case 2:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"CarConfigurationid", AppConstant.PERIODICITY);
                    break;

                case 3:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"CarUsageId", AppConstant.PERIODICITY);
                    break;

                case 4:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"FactoryConfiguration", AppConstant.PERIODICITY);
                    break;

                case 5:
                    RequestParams.getRequestParams(pContext).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"EPS", AppConstant.PERIODICITY);
                    break;

            }
            AppUtility.sendRequestToService(pContext);
        }
        }catch (Exception e) {
            // Also catches a null clickedButton, since the first equals call would throw before
            // any request is built.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - sendPageRequest - SubHome", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Same swap as loadFragment, but it also passes the page position and fromSharePage = true, so
     * the fragment can reopen at that page.
     */
    public void loadFragmentAfterShare(Fragment loadinsideFragment, String job, int centerinside, int position) {
        try {
            ContainerFragment.isContainerPaused = false;
            leftScrollDisable();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("homepage", job);
            bundle.putInt("position", position);
            bundle.putBoolean("fromSharePage", true);
            loadinsideFragment.setArguments(bundle);
            fragmentTransaction.replace(centerinside, loadinsideFragment, job);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - loadFragmentAfterShare - SubHome", CCDTDiagApp.getAppContext());
        }
    }

    @Override
    public void sendPageNoAfterShare(int position) {
        // Returning from the share page always reloads the Fault section, at the page position the
        // share fragment reported.
        loadFragmentAfterShare(new ContainerFragment(), "Fault", R.id.centerinside, position);
    }

    private void loadSystemUI() {
        // On API 35 and later, a SystemWindow blacks out the status bar and applies insets to
        // subHomeLayout. The insets call comes after setContentView because that view exists only
        // once the layout is inflated. Older versions only set the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            systemWindow = new SystemWindow(this);
            systemWindow.makeStatusBarBlack();
            setContentView(R.layout.selectedhome);
            systemWindow.setInsights(R.id.subHomeLayout);
        } else {
            setContentView(R.layout.selectedhome);
        }
    }
}
