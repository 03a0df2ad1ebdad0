/*
 * Runs the home screen of the diagnostic app: it starts the CCDTReqAndRespManager service, loads
 * the Header fragment and wires ten buttons, nine of which lead to SubHome for a chosen component
 * once a session exists. While in front it listens for local broadcasts about version warnings,
 * dongle limits and upgrade progress, and turns them into dialogs and button states. Upgrade
 * progress text is kept in PrefManager so the dialog can be rebuilt after the screen returns.
 * Flags in AppConstant and CCDTReqAndRespManager are shared with the rest of the app. On each
 * resume it checks the service and either asks for a session or sends the user to ConnectActivity.
 */
package com.cc.ccdtdiagapp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.header.Header;
import com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.Dialog;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.SystemWindow;

import java.util.ArrayList;

public class HomePage extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent used to start CCDTReqAndRespManager in onCreate; the local variables named intent
     * elsewhere shadow it.
     */
    private Intent intent;
    private Button bms, car, vcm, upgrade, fault, config, vdu, dashboard, charger, mcu;
    /**
     * Short fade from full to 0.8 opacity, played on whichever button is tapped before its action
     * runs.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);
    /**
     * Application context, set in onCreate and used when onLoad and callComponentActivity store
     * the ResponseFor marker.
     */
    private Context mContext;
    /**
     * Shared by the ECU progress updates and the .c13 completion step; cleanProgressDialog sets it
     * to null, so each user checks for null and makes a new one.
     */
    private ProgressDialog progDialog;
    /**
     * Holds the upgrade-complete alert while it exists; showUpdateCompleteAlertDialog builds one
     * only while this is null, so repeated completion broadcasts show at most one.
     */
    private CCDTAlertDialog upgradeCompleteDialog;
    /**
     * Last generic failure text built from an ECU_PROGRESS broadcast, also written to PrefManager
     * under the same key; reset to empty in onCreate.
     */
    String genericStatus;
    /**
     * Last retry text in the form "\ncount / max", mirrored to PrefManager as retryStatus.
     */
    String retryStatus;
    SystemWindow systemWindow;
    PrefManager prefManager;


    /**
     * Handles the six actions registered in onResume, and so only runs while the screen is
     * resumed. Any exception, including one from a broadcast with a null action, is caught at the
     * end and written to the log file instead of crashing the screen.
     */
    private BroadcastReceiver mHeaderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Version and ESS check result. An invalid ESS disables the Upgrade button and
                // returns early, so the stale version check below runs only for a valid ESS.
                if (intent.getAction().equals("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID")) {


                    boolean invalidESS = intent.getBooleanExtra("isInvalidESS", false);
                    if (invalidESS) {
                        upgrade.setEnabled(false);
                        upgrade.setClickable(false);
                        upgrade.setAlpha(0.175f);
                        // The invalid ESS dialog is shown only while
                        // AppConstant.isInvalidEssPopUpShowed is false; this class reads that flag
                        // but never sets it.
                        if (!AppConstant.isInvalidEssPopUpShowed) {
                            showInvalidEssWarning(getResources().getString(R.string.playStoreUpgradeWarning) + getResources().getString(R.string.playStoreUpgradeWarning_extra));
                        }
                        return;
                    } else {
                        // The button is disabled only when there is a connection and
                        // IS_VEHICLE_UPDATE_FEATURE_DISABLE is true. Offline it is enabled
                        // whatever the flag says.
                        if (InternetUtility.checkInternetConnection(CCDTDiagApp.getAppContext()) && PrefManager.getBooleanDefault("IS_VEHICLE_UPDATE_FEATURE_DISABLE", getApplicationContext())) {
                            upgrade.setEnabled(false);
                            upgrade.setClickable(false);
                            upgrade.setAlpha(0.175f);
                        } else {
                            upgrade.setEnabled(true);
                            upgrade.setClickable(true);
                            upgrade.setAlpha(1.0f);
                        }
                    }
                    // Like the ESS popup, this warning is guarded by a shared AppConstant flag
                    // that this class never sets.
                    if (!AppConstant.isStaleVersionWarningPopUpShowed) {
                        warnUserIfNotAccessedPlayStoreForLong(getResources().getString(R.string.staleVersionWarning));
                    }

                    return;
                } else if (intent.getAction().equals("ECU_PROGRESS")) {


                    // A progress dialog is not shown on a screen that is already closing.
                    if (isFinishing()) {
                        return;
                    }


                    try {
                        // nackVal is a static field of UpgradeFragment. Its value decides whether
                        // this broadcast carries generic failure details or retry counts.
                        int nackVal = UpgradeFragment.nackVal;

                        if (nackVal == AppConstant.GENERIC_STATUS) {
                            int genericStatusECU = intent.getIntExtra("generic_stat_ecu", 0);
                            // The failure text is built only when the reporting ECU value is 7;
                            // any other value leaves the stored genericStatus unchanged.
                            if (genericStatusECU == 7) {
                                int genericStatusCode = intent.getIntExtra("generic_stat_code", 0);

                                String genericErrorStatus = AppUtility.getStatusMessageForGenericFailure(genericStatusCode);

                                int genericStatusData1 = intent.getIntExtra("generic_stat_data_1", 0);
                                // For example, a status code whose message is "Timeout" with data
                                // 3 gives "\nTimeout:3", which is appended under the percentage in
                                // the progress dialog.
                                genericStatus = "\n" + genericErrorStatus + ":" + genericStatusData1;

                                // Stored rather than only kept in the field, because
                                // updateProgressWhenAppReopened reads the text back from
                                // PrefManager.
                                PrefManager.setStringDefaults("genericStatus", genericStatus, CCDTDiagApp.getAppContext());
                            }
                        } else if (UpgradeFragment.nackVal == AppConstant.RETRY_STATUS) {
                            int retry_count = intent.getIntExtra("retry_count", 0);
                            int max_retry = intent.getIntExtra("max_retry", 0);

                            // With retry_count 2 and max_retry 5 this gives "\n2 / 5". Missing
                            // extras default to 0, giving "\n0 / 0".
                            retryStatus = "\n" + retry_count + " / " + max_retry;

                            PrefManager.setStringDefaults("retryStatus", retryStatus, CCDTDiagApp.getAppContext());
                        }


                    } catch (Exception e) {
                        FileWrite.Log(e.getMessage() + (FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - genericStatus - HomePage", CCDTDiagApp.getAppContext());
                    }

                    // Runs for every ECU_PROGRESS broadcast, even when the status block above
                    // threw, so the percentage dialog is refreshed on each update.
                    updateProgressWhenAppReopened();

                } else if (intent.getAction().equals("ResponseFailure")) {
                    // A failed response closes both dialogs and marks no upgrade as running.
                    cleanProgressDialog();
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                } else if (intent.getAction().equals("UPGRADE_COMPLETE_COMMAND_ID")) {
                    // upgradeCompleted also resets upgradeStatus, except when no upgrade file is
                    // stored; this line covers that case as well.
                    upgradeCompleted();
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                } else if (intent.getAction().equals("NACKResponse")) {
                    cleanProgressDialog();
                    // The NACK message is shown only when an upgrade was marked as running, and
                    // upgradeStatus is reset first so a repeated NACK shows no second dialog.
                    if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE) {
                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                        // The message text is looked up under the "Download Image" settings group,
                        // keyed by the NACK value as a string.
                        String nackMessage = AppUtility.SettingsKeyValue("Download Image", "" + UpgradeFragment.nackVal);
                        Dialog.createMessageDialog(HomePage.this, nackMessage);
                    }
                    return;
                } else if (intent.getAction().equals("LOW_END_DONGLE_DETECTED")) {
                    // The dialog's Ok button leads to the upgrade screen, and all other buttons
                    // are disabled at once, so only Upgrade stays usable.
                    notifyLowEndDongleDetected(getString(R.string.dongle_update_recommend));
                    disableButtonsExceptUpgrade();
                }
            } catch (Exception e) {
                FileWrite.Log(e.getMessage() + (FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - mHeaderReceiver - HomePage", CCDTDiagApp.getAppContext());
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            genericStatus = "";
            retryStatus = "";
            // Started before the header and views are set up. onLoad later asks this service
            // whether it is available before any session request.
            intent = new Intent(this, CCDTReqAndRespManager.class);
            mContext = getApplicationContext();
            startService(intent);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + (FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - onCreate(1) - HomePage", CCDTDiagApp.getAppContext());
        }
        // The header goes into titleLayout with no back stack entry. A fragment commit is
        // scheduled rather than run at once, so initViews has set the content view before the
        // replace happens.
        loadHeaderFragment(new Header(), false, "Header");
        // initViews sets the content view itself, through loadSystemUI, before it looks up the
        // buttons.
        initViews();
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // The override configuration has to be applied before the base context is attached and
        // resources are first read, which is why it comes before the super call.
        applyOverrideConfiguration(AppUtility.applyDefaultScreenConfig(newBase));

        super.attachBaseContext(newBase);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered while this screen is in front, so the warnings and upgrade broadcasts reach
        // it again after a visit to SubHome.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("LOW_END_DONGLE_DETECTED");
        mIntentFilter.addAction("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID");
        mIntentFilter.addAction("ResponseFailure");
        mIntentFilter.addAction("ECU_PROGRESS");
        mIntentFilter.addAction("UPGRADE_COMPLETE_COMMAND_ID");
        mIntentFilter.addAction("NACKResponse");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mHeaderReceiver, mIntentFilter);
        // A periodic request left running by an earlier screen is stopped with an unsubscribe
        // request before the session check.
        if (AppConstant.isPrevOnePeriodicReq) {
            AppUtility.sendUnsubscribeRequest();
        }
        // Runs on every resume, so returning from SubHome or waking the screen checks the service
        // and session again.
        onLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses dialogs before the window goes away.
        cleanProgressDialog();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mHeaderReceiver);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so broadcasts sent while another screen is in
        // front are not handled here.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mHeaderReceiver);
        cleanProgressDialog();
        // Resets the stored image count to 1 each time the screen leaves the foreground.
        PrefManager.setIntDefaults("totalImages", 1, CCDTDiagApp.getAppContext());
    }


    /**
     * super.onBackPressed is not called, so Back does not close this screen; it only broadcasts
     * the request to stop the foreground service.
     */
    @Override
    public void onBackPressed() {
        //stop foreground service
        Intent intent = new Intent("ACTION_STOP_FOREGROUND_SERVICE");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        // Plays the fade on the tapped view before dispatching by id.
        v.startAnimation(buttonClick);

        switch (v.getId()) {

            case R.id.btnBMS:
                callComponentActivity("BMS");
                break;
            case R.id.btnCar:
                callComponentActivity("Car");
                break;
            case R.id.btnVCM:
                callComponentActivity("VCM");
                break;
            case R.id.btnMCU:
                callComponentActivity("MCU");
                break;
            case R.id.btnUpgrade:
                callComponentActivity("Upgrade");
                break;

            case R.id.btnFault:
                callComponentActivity("Fault");
                break;
            case R.id.btnConfig:
                callComponentActivity("Config");
                break;
            case R.id.btnVDU:
                // The VDU button opens SubHome as "Write" and the Dashboard button as "Settings",
                // so the component string differs from the button name.
                callComponentActivity("Write");
                break;
            case R.id.btnDashboard:
                callComponentActivity("Settings");
                break;
            case R.id.btnCharger:
                // The Charger button never leaves this screen; it only shows a centred toast. Ids
                // not listed here do nothing.
                AppUtility.showToastAtCenter(R.string.development_in_progress,"",Toast.LENGTH_SHORT,Gravity.CENTER);
                break;
        }
    }

    private void initViews() {
        try {
        // Sets the content view first, because every findViewById below needs the inflated layout.
        loadSystemUI();

        prefManager = PrefManager.getPrefManager(getApplicationContext());

        bms = findViewById(R.id.btnBMS);
        car = findViewById(R.id.btnCar);
        vcm = findViewById(R.id.btnVCM);
        upgrade = findViewById(R.id.btnUpgrade);
        fault = findViewById(R.id.btnFault);
        config = findViewById(R.id.btnConfig);
        vdu = findViewById(R.id.btnVDU);
        dashboard = findViewById(R.id.btnDashboard);
        charger = findViewById(R.id.btnCharger);
        mcu = findViewById(R.id.btnMCU);

        bms.setOnClickListener(this);
        car.setOnClickListener(this);
        vcm.setOnClickListener(this);
        upgrade.setOnClickListener(this);
        fault.setOnClickListener(this);
        config.setOnClickListener(this);
        vdu.setOnClickListener(this);
        dashboard.setOnClickListener(this);
        charger.setOnClickListener(this);
        mcu.setOnClickListener(this);

        // Enables all buttons, but still leaves Upgrade disabled when
        // IS_VEHICLE_UPDATE_FEATURE_DISABLE is set.
        enableButtons();


        // Made non-cancellable so the user cannot close the upgrade progress with Back.
        // cleanProgressDialog later sets this field to null.
        progDialog = new ProgressDialog(this);
        progDialog.setCancelable(false);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + (FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - initViews - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    private void loadSystemUI() {
        // On API level 35 and above the status bar is made black and insets are applied to
        // homeLayout. That step needs the layout inflated, so setContentView comes between the two
        // calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            systemWindow = new SystemWindow(this);
            systemWindow.makeStatusBarBlack();
            setContentView(R.layout.activity_homepage);
            systemWindow.setInsights(R.id.homeLayout);
        } else {
            setContentView(R.layout.activity_homepage);
        }
    }

    private void notifyLowEndDongleDetected(String message) {

        try {
            // The dialog cannot be dismissed by cancelling, so the user has to press Ok, which
            // goes through callComponentActivity and opens the upgrade screen only if a session
            // exists.
            new CCDTAlertDialog(HomePage.this)
                    .builder()
                    .setTitle(getResources().getString(R.string.software_update_recommend))
                    .setMessage(message)
                    .setPositiveBtnBackground(R.color.colorAccent)
                    .setPositiveBtnText("Ok")
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.colorAccent)
                    .setTitleIcon(R.drawable.info, CCDTAlertDialog.Icon.Visible)
                    .OnPositiveClicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callComponentActivity("Upgrade");
                        }
                    }).build();

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + (FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - notifyLowEndDongleDetected - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Closes and drops both the progress and upgrade-complete dialogs. It is called from pause,
     * destroy, failures and completion, and the next user makes new ones.
     */
    private void cleanProgressDialog() {
        try {
            if (progDialog != null) {
                if (progDialog.isShowing()) progDialog.dismiss();
                progDialog = null;
            }

            // Setting this to null lets showUpdateCompleteAlertDialog build a fresh alert on the
            // next completion.
            if (upgradeCompleteDialog != null) {

                if (upgradeCompleteDialog.isShowing()) upgradeCompleteDialog.dismiss();
                upgradeCompleteDialog = null;
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + (FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - cleanProgressDialog - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    private void updateProgressWhenAppReopened() {
        try {
            final Context context = CCDTDiagApp.getAppContext();

            // Reads the stored percentage rather than an intent extra, so the dialog shows the
            // last value saved elsewhere even after the screen was paused and resumed.
            int progressPercentage = PrefManager.getIntDefault("progressPercentageValue", CCDTDiagApp.getAppContext());

            // cleanProgressDialog may have cleared the field since initViews, so a new dialog is
            // made here when needed.
            if (progDialog == null) {
                progDialog = new ProgressDialog(this);
            }

            String genericPropertiesStatus = "";

            try {
                // Both stored parts are appended, so the one not updated by the current broadcast
                // still shows its last saved text. A failed read leaves the suffix empty and the
                // percentage is still shown.
                genericPropertiesStatus =
                        PrefManager.getStringDefault("genericStatus", CCDTDiagApp.getAppContext()) +
                                PrefManager.getStringDefault("retryStatus", CCDTDiagApp.getAppContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For example, 40 percent with genericStatus "\nTimeout:3" and retryStatus "\n2 / 5"
            // gives the upgradePercentage text, then "40%", then both lines below it.
            progDialog.setMessage(context.getResources().getString(R.string.upgradePercentage) + progressPercentage + "%" + genericPropertiesStatus);
            progDialog.show();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + (FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - updateProgressWhenAppReopened - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Non-cancellable warning for an invalid ESS. Its positive button opens the Play Store only
     * when PLAY_STORE_VERSION_AVAILABLE is true, and shows an already-updated toast otherwise. The
     * negative handler does nothing of its own.
     */
    private void showInvalidEssWarning(String message) {
        new CCDTAlertDialog(HomePage.this)
                .builder()
                .setTitle(getResources().getString(R.string.invalidCarType))
                .setMessage(message)
                .setNegativeBtnText(getResources().getString(R.string.ccdt_update_remind_btn))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(getResources().getString(R.string.ccdt_update_btn))
                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked(view -> {

                    if (PrefManager.getBooleanDefault("PLAY_STORE_VERSION_AVAILABLE", CCDTDiagApp.getAppContext())) {
                        InternetUtility.callPlayStoreApp(HomePage.this);
                    } else {
                        Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.alreadyUpdatedVersion), Toast.LENGTH_SHORT).show();
                    }
                })
                .OnNegativeClicked(view -> {

                }).build();
    }

    /**
     * Stale version warning with a snooze. The positive button tries the Play Store and sets
     * DISABLED_FOR to -1. The negative button stores the current time, which
     * warnUserIfNotAccessedPlayStoreForLong compares against.
     */
    private void showVersionCheckMessage(String message) {

        new CCDTAlertDialog(HomePage.this)
                .builder()
                .setTitle(getResources().getString(R.string.warning))
                .setMessage(message)
                .setNegativeBtnText(getResources().getString(R.string.disable))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(getResources().getString(R.string.versionCheck))
                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked(view -> {

                    if (PrefManager.getBooleanDefault("PLAY_STORE_VERSION_AVAILABLE", CCDTDiagApp.getAppContext())) {
                        InternetUtility.callPlayStoreApp(HomePage.this);
                    } else {

                        Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.alreadyUpdatedVersion), Toast.LENGTH_SHORT).show();
                    }

                    // -1 means no snooze, so the warning can appear again on the next check as
                    // long as NOT_ACCESSED_INTERNET_FOR_XX_DAYS stays true.
                    PrefManager.setLongDefaults("DISABLED_FOR", -1L, CCDTDiagApp.getAppContext());

                })
                .OnNegativeClicked(view -> {

                    // Stamps the moment of dismissal in milliseconds; the warning then stays
                    // hidden for AppConstant.DISABLE_WARNING_FOR_HOURS hours.
                    PrefManager.setLongDefaults("DISABLED_FOR", System.currentTimeMillis(), getApplicationContext());

                }).build();
    }

    private void warnUserIfNotAccessedPlayStoreForLong(String message) {

        boolean notAccessedInternetForLong = PrefManager.getBooleanDefault("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", getApplicationContext());
        long disabledTime = PrefManager.getLongDefault("DISABLED_FOR", getApplicationContext());

        // 3600000 is the number of milliseconds in an hour. If the stamp was taken 5 hours ago,
        // the elapsed time is 18,000,000 ms, so the warning shows only when the hour constant is
        // below 5. A value of -1 always passes this part of the check.
        if (notAccessedInternetForLong && ((disabledTime == -1) || System.currentTimeMillis() - disabledTime > AppConstant.DISABLE_WARNING_FOR_HOURS * 3600000L)) {
            showVersionCheckMessage(message);
        }
    }

    public void disableButtonsExceptUpgrade() {
        // The Upgrade button is left out of this array on purpose and handled below.
        Button[] buttons = {bms, car, vcm, fault, config, vdu, dashboard, charger, mcu};
        for (Button button : buttons) {
            button.setEnabled(false);
            button.setClickable(false);
            button.setAlpha(0.175f); // Visual feedback to indicate button is disabled
        }
        // Ensure the Upgrade button remains enabled
        upgrade.setEnabled(true);
        upgrade.setClickable(true);
        upgrade.setAlpha(1.0f);
    }


    /**
     * Turns on enabled and clickable for all ten buttons, then takes Upgrade back out when the
     * feature-disable preference is true. Alpha is changed only on that Upgrade path.
     */
    public void enableButtons() {
        bms.setEnabled(true);
        car.setEnabled(true);
        vcm.setEnabled(true);
        upgrade.setEnabled(true);
        fault.setEnabled(true);
        config.setEnabled(true);
        vdu.setEnabled(true);
        dashboard.setEnabled(true);
        charger.setEnabled(true);
        mcu.setEnabled(true);

        bms.setClickable(true);
        car.setClickable(true);
        vcm.setClickable(true);
        upgrade.setClickable(true);
        fault.setClickable(true);
        config.setClickable(true);
        vdu.setClickable(true);
        dashboard.setClickable(true);
        charger.setClickable(true);
        mcu.setClickable(true);
        if (PrefManager.getBooleanDefault("IS_VEHICLE_UPDATE_FEATURE_DISABLE", getApplicationContext())) {
            upgrade.setEnabled(false);
            upgrade.setClickable(false);
            upgrade.setAlpha(0.175f); // Visual feedback to indicate button is disabled
        }
    }

    private void onLoad() {
        try {
            // Three outcomes: no service sends the user to ConnectActivity; a service without a
            // session gets a session request; a service with a session needs nothing.
            if (CCDTReqAndRespManager.isServiceAvailable()) {
            if (!CCDTReqAndRespManager.isSessionCreate) {
                // ResponseFor records which command the reply belongs to, and the major sequence
                // restarts at 1 for a new session.
                PrefManager.setStringDefaults("ResponseFor", "SESSION_COMMAND_ID", mContext);
                AppConstant.Request_Major_Seq = 1;
                // The session command carries zeros, empty lists and an empty payload; only the
                // command id and the two log labels vary from other requests.
                CCDTDiagApp.startIntentServiceWithGivenExtras(
                        AppConstant.SESSION_COMMAND_ID,
                        0,
                        0,
                        0,
                        0,
                        0,
                        new ArrayList<>(),
                        new ArrayList<>(),
                        new byte[0],
                        "Subscribe",
                        "Session Request");
                }
            } else {
                //stop foreground service
                Intent intent = new Intent("ACTION_STOP_FOREGROUND_SERVICE");
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);

                // finish removes this screen, so Back from ConnectActivity does not return here.
                startActivity(new Intent(getApplicationContext(), ConnectActivity.class));
                finish();
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + (FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - onLoad - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    private void callComponentActivity(String componentName) {
        try {
            // SubHome opens only once a session exists, and receives the car type and the
            // component string chosen in onClick.
            if (CCDTReqAndRespManager.isSessionCreate) {
                Intent i = new Intent(HomePage.this, SubHome.class);
                i.putExtra("cartype", AppConstant.CARTYPE);
                i.putExtra("clickedItem", componentName);
                startActivity(i);
            } else {
                // Without a session this only sends the session request; SubHome does not open in
                // this call, so the user has to tap again after the session is made.
                if (CCDTReqAndRespManager.isServiceAvailable()) {

                    PrefManager.setStringDefaults("ResponseFor", "SESSION_COMMAND_ID", mContext);
                    AppConstant.Request_Major_Seq = 1;
                    CCDTDiagApp.startIntentServiceWithGivenExtras(
                            AppConstant.SESSION_COMMAND_ID,
                            0,
                            0,
                            0,
                            0,
                            0,
                            new ArrayList<>(),
                            new ArrayList<>(),
                            new byte[0],
                            "Subscribe",
                            "Session Request");
                } else {
                    //stop foreground service
                    Intent intent = new Intent("ACTION_STOP_FOREGROUND_SERVICE");
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);

                    startActivity(new Intent(getApplicationContext(), ConnectActivity.class));

                    finish();
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + (FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - callComponentActivity - HomePage", CCDTDiagApp.getAppContext());
        }
    }


    /**
     * Replaces whatever is in titleLayout with the given fragment and passes header_screen under
     * the "homepage" argument key. A null back_stack fails on unboxing; that exception is caught
     * and logged, and nothing is committed.
     */
    public void loadHeaderFragment(Fragment fragment, Boolean back_stack, String header_screen) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            Bundle bundle = new Bundle();
            bundle.putString("homepage", header_screen);
            fragment.setArguments(bundle);

            fragmentTransaction.replace(R.id.titleLayout, fragment);
            // onCreate passes false, so the header is not added to the back stack.
            if (back_stack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + (FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - loadHeaderFragment - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    private void upgradeCompleted() {
        String upgradeFile = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
        // With no stored file the method returns before upgradeStatus is reset, leaving that to
        // the receiver.
        if (upgradeFile == null) return;
        // Takes the text from the last dot onward, so "image.v2.BIN" gives ".BIN", which matches
        // ".bin" because case is ignored.
        String ext = upgradeFile.substring(upgradeFile.lastIndexOf("."));

        if (ext.equalsIgnoreCase(".bin")) {
            cleanProgressDialog();
            // Only the .bin path passes true for exit, so pressing Ok on this alert restarts the
            // app through MainActivity.
            showUpdateCompleteAlertDialog(HomePage.this, "Upgrade", getResources().getString(R.string.dongleUpgradeCompleted), R.drawable.info, true);
        } else if (ext.equalsIgnoreCase(".c13")) {
            // For .c13 files, a zero MCUFilecount keeps the progress dialog open and only changes
            // its text. A pause or a failure may have closed it, so it is then made again.
            if (AppConstant.MCUFilecount == 0) {
                // A new dialog made here keeps the default cancellable setting, unlike the one
                // from initViews.
                if (progDialog == null) progDialog = new ProgressDialog(this);
                progDialog.setMessage(getResources().getString(R.string.mcuOsPacketsTransferCompleted));
                progDialog.show();
            } else {
                cleanProgressDialog();
                showUpdateCompleteAlertDialog(HomePage.this, "Upgrade", getResources().getString(R.string.upgradeCompleted), R.drawable.info, false);
            }
        } else {
            cleanProgressDialog();
            showUpdateCompleteAlertDialog(HomePage.this, "Upgrade", getResources().getString(R.string.upgradeCompleted), R.drawable.info, false);
        }
        // Reset for every file type, including the .c13 path that keeps the progress dialog open.
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
    }

    private void showUpdateCompleteAlertDialog
            (final Activity activity, String title, String message, int iconResId, boolean exit) {
        try {
            // Guard against duplicates: a second completion while an alert exists changes nothing,
            // until Ok or cleanProgressDialog clears the field.
            if (upgradeCompleteDialog == null) {

                upgradeCompleteDialog = new CCDTAlertDialog(HomePage.this);
                upgradeCompleteDialog
                        .builder()
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeBtnText("")
                        .setPositiveBtnBackground(R.color.colorAccent)
                        .setPositiveBtnText("Ok")
                        .isCancellable(false)
                        .setTitlebgcolor(R.color.colorAccent)
                        .setTitleIcon(iconResId, CCDTAlertDialog.Icon.Visible)
                        .OnPositiveClicked(view -> {

                            // Cleared on Ok so the next completion can build a new alert.
                            upgradeCompleteDialog = null;
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                            if (exit) {

                                Intent i = new Intent(activity, MainActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(i);
                                if (activity instanceof Activity) {
                                    activity.finish();
                                }
                                // Ends the whole process right after starting MainActivity in a
                                // new task.
                                Runtime.getRuntime().exit(0);
                            } else {
                                // Without exit, a subscribe request for VersionsID is stored and
                                // sent to the service.
                                RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "VersionsID", 0);

                                AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                            }
                        })
                        .OnNegativeClicked(view -> {

                        }).build();
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + (FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - showUpdateCompleteAlertDialog - HomePage", CCDTDiagApp.getAppContext());
        }
    }
}
