/*
 * Implements the app's header strip: it shows the connected device name, a version string, a
 * numeric vehicle variant and an online/offline dot for the VCM link, and it offers a three-dot
 * menu. It listens on LocalBroadcastManager with two receivers. The session receiver is registered
 * in onCreateView and removed in onDestroy. The status receiver is registered in onResume and
 * removed in onPause, so it only hears broadcasts while the fragment is resumed. A "VersionsID"
 * broadcast refreshes the version text and, unless AppConstant.versonCheckPopUpShowed is set,
 * compares stored component versions with the recommended constants for AppConstant.CARTYPE and
 * may raise an update dialog. The public static dialog helpers share, clear and enable log files
 * and take the Activity to attach to as a parameter.
 */
package com.cc.ccdtdiagapp.ui.header;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.ConnectActivity;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.model.SoftwareVersion;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.DeviceInfo;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.upgrade.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Implements View.OnClickListener so the three-dot button can use the fragment itself as its
 * listener; onLoad wires this up and onClick dispatches on the view id.
 */
public class Header extends Fragment implements View.OnClickListener {
    /**
     * Anchor view for the popup menu built in ThreeDOTAction; assigned in onLoad, so it is null
     * until onCreateView has run.
     */
    private Button buttonThreeDot;
    /**
     * Shows the version string, either from a "VersionsID" broadcast or from the
     * "finalVersionString" preference restored in onResume.
     */
    private TextView serialNo;
    /**
     * Shows the number that setVehicleTypeForTest derives from the car type string.
     */
    private TextView variantTxt;
    /**
     * Holds the update dialog from the moment showUpdateNotification builds it until OK is pressed
     * or onDestroy dismisses it. While it is non-null, later version checks build no second
     * dialog.
     */
    private CCDTAlertDialog updateNotificationDialog;


    /**
     * Status dot whose background is switched between the platform presence_online and
     * presence_offline drawables; the VersionsID branch also reads its current background to learn
     * which state it is in.
     */
    private ImageView btnVcmConnectionLost;

    //For reading Version info
    private BroadcastReceiver mHeaderMessageReceiver = new BroadcastReceiver() {
        // Handles "VersionsID", "CAR_STATUS" and "VCM_STATUS_UPDATE". Each action is tested by a
        // separate if, so exactly one branch runs per intent. Any exception, including a null
        // action or a detached fragment in getResources, is caught and written through
        // FileWrite.Log instead of propagating.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("VersionsID")) {
                    // Refreshes the variant number from the current car type before the version
                    // text is updated.
                    setVehicleTypeForTest(AppConstant.CARTYPE);
                    // The "responseBytes" extra carries the displayed version text; a missing
                    // extra gives null, which clears the TextView.
                    serialNo.setText(intent.getStringExtra("responseBytes"));
                    // Drawables fetched twice are distinct objects, so the check compares their
                    // ConstantState. If the dot still shows offline, the arrival of a version
                    // response is taken as proof that the link is up, and the dot flips to online.
                    if (btnVcmConnectionLost.getBackground().getConstantState()
                            .equals(getResources().getDrawable( android.R.drawable.presence_offline).getConstantState())) {
                        btnVcmConnectionLost.setBackground(getResources().getDrawable(android.R.drawable.presence_online));
                    }
                    // Skipped when the static flag is set; the CAR_STATUS offline branch below
                    // resets the flag, re-arming the check for the next connection.
                    if (!AppConstant.versonCheckPopUpShowed) {
                        // The check reads resources and builds a dialog, so it must run on the UI
                        // thread. The hop through AsyncTask and runOnUiThread posts it to run
                        // after this onReceive call has returned.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                Header.this.requireActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        allComponentsVersionCheck();
                                    }
                                });
                            }
                        });
                    }
                }
                if (intent.getAction().equals("CAR_STATUS")) {
                    // A missing extra reads as -1; any status that is neither VCM_ONLINE nor
                    // VCM_OFFLINE is ignored.
                    byte car_status = intent.getByteExtra("car_status", (byte) -1);
                    if (car_status == AppConstant.VCM_ONLINE) {
                        actionOnVCMConnectionBack();
                    } else if (car_status == AppConstant.VCM_OFFLINE) {
                        // Cleared before the offline handling so that the next VersionsID
                        // broadcast after a reconnection runs the component version check again.
                        AppConstant.versonCheckPopUpShowed = false;
                        actionOnVCMConnectionLost();
                    }
                }
                // Sent when only the static AppConstant.VCM_STATUS_ON flag has changed;
                // updateVCMStatus re-reads it.
                if(intent.getAction().equals("VCM_STATUS_UPDATE")) {
                    updateVCMStatus();
                }
            }catch (Exception exception){
                FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - mHeaderMessageReceiver", CCDTDiagApp.getAppContext());
            }
            
        }
    };

    /**
     * Registered in onCreateView and unregistered in onDestroy, so unlike the header receiver it
     * keeps working while the fragment is paused.
     */
    private BroadcastReceiver mSessionDisconnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Relays the session loss as an "ACTION_STOP_FOREGROUND_SERVICE" local broadcast;
                // this receiver does nothing else for that action.
                if (intent.getAction().equals("SESSION_DISCONNECTED")) {
                    Intent bIntent = new Intent("ACTION_STOP_FOREGROUND_SERVICE");
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(bIntent);
                }

                // Returns the user to ConnectActivity and finishes the host activity. If the
                // fragment is detached, getActivity() returns null and the resulting exception is
                // only logged.
                if (intent.getAction().equals("MOVE_TO_CONNECT_PAGE")) {
                    Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.Dongle_Session_Closed), Toast.LENGTH_SHORT).show();
                    Intent newintent = new Intent(CCDTDiagApp.getAppContext(), ConnectActivity.class);
                    startActivity(newintent);
                    getActivity().finish();
                }
            }catch (Exception exception){
                FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - mSessionDisconnectionReceiver", CCDTDiagApp.getAppContext());
            }
           
        }
    };

    /**
     * Inflates the header layout. View binding in onLoad must happen before the session receiver
     * can deliver anything, because a failure there skips registration but still returns the
     * inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_header, container, false);
        try {
            // Must run first: every other method touches serialNo, btnVcmConnectionLost or
            // variantTxt, which are only assigned here.
            onLoad(root);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("SESSION_DISCONNECTED");
            intentFilter.addAction("MOVE_TO_CONNECT_PAGE");
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mSessionDisconnectionReceiver, intentFilter);
        }catch (Exception exception){
            FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - onCreateView - header", CCDTDiagApp.getAppContext());
        }
        return root;
    }

    /**
     * Re-registers the header receiver and re-syncs the view from static state and preferences,
     * since any broadcasts sent while the fragment was paused were not received.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("VersionsID");
            intentFilter.addAction("VCM_STATUS_UPDATE");
            intentFilter.addAction("CAR_STATUS");

            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mHeaderMessageReceiver,
                    intentFilter);

            // The dot's state comes from the static AppConstant.VCM_STATUS_ON, so it matches the
            // link state even though no broadcast arrived while paused.
            updateVCMStatus();

            // actionOnVCMConnectionLost stores null under this key, so after a lost link the text
            // falls back to empty here.
            if (PrefManager.getStringDefault("finalVersionString", CCDTDiagApp.getAppContext()) != null) {
                serialNo.setText(PrefManager.getStringDefault("finalVersionString", CCDTDiagApp.getAppContext()));
            }else
                serialNo.setText("");
        }catch (Exception exception){
            FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - onResume - header", CCDTDiagApp.getAppContext());
        }
       
    }

    /**
     * Sets the dot from the global flag only; it does not check what the dot currently shows.
     */
    private void updateVCMStatus() {
        if(AppConstant.VCM_STATUS_ON) {
            btnVcmConnectionLost.setBackground(getResources().getDrawable(android.R.drawable.presence_online));
        }else {
            btnVcmConnectionLost.setBackground(getResources().getDrawable(android.R.drawable.presence_offline));
        }
    }

    /**
     * Pairs with the registration in onResume. The session receiver is left registered here on
     * purpose, and is removed in onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            //Unregister the listener when the application is paused
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(
                    mHeaderMessageReceiver);
        }catch (Exception exception){
            FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - onPause - header", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * The update dialog is tied to the activity window, so it is dismissed and its reference
     * dropped before the fragment goes away. The session receiver registered in onCreateView is
     * removed last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (updateNotificationDialog!=null){
                if (updateNotificationDialog.isShowing()){
                    updateNotificationDialog.dismiss();
                }
                updateNotificationDialog = null;
            }
            //Hide keyboard
            CCDTDiagApp.hideKeyboard(getActivity());
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mSessionDisconnectionReceiver);
        }catch (Exception exception){
            FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - onDestroy - header", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Binds the header views and attaches the click listener. The device name is read once from
     * CCDTReqAndRespManager and is not refreshed later.
     */
    private void onLoad(View root) {
        serialNo = root.findViewById(R.id.serialno);
        btnVcmConnectionLost = root.findViewById(R.id.vcmConnectionLost);
        TextView deviceName = root.findViewById(R.id.txtDevice);
        buttonThreeDot = root.findViewById(R.id.buttonthreedot);
        buttonThreeDot.setOnClickListener(this);
        deviceName.setText(CCDTReqAndRespManager.getConnectedDeviceName());
        variantTxt=root.findViewById(R.id.txtVariant);
    }


    /**
     * Only the three-dot button is wired to this listener; clicks from any other id do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonthreedot) {
            ThreeDOTAction();
        }

    }


    /**
     * Runs when CAR_STATUS reports the VCM online. It marks the dot online and clears
     * AppConstant.isCartypeEnabled. It then advances the shared major request sequence counter by
     * 2, queues a subscribe request named "VersionsID" with parameter 0, and hands it to
     * AppUtility.sendRequestToService. Finally it starts HomePage.
     */
    private void actionOnVCMConnectionBack() {
        btnVcmConnectionLost.setBackground(getResources().getDrawable(android.R.drawable.presence_online));
        AppConstant.isCartypeEnabled = false;
        AppConstant.Request_Major_Seq += 2;
        // The subscription name matches the "VersionsID" action the header receiver listens for.
        RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "VersionsID", 0);
        AppUtility.sendRequestToService(getContext());

        startActivity(new Intent(CCDTDiagApp.getAppContext(), HomePage.class));
    }


    /**
     * Shows a centred "no diagnostics" toast, turns the dot offline and erases the cached version
     * string, so onResume shows an empty version after the link drops.
     */
    private void actionOnVCMConnectionLost() {
        Log.i("actionOnVCMConnection", "lost");
        AppUtility.showToastAtCenter(R.string.noDiagnostics, "", AppConstant.TOAST_VERY_SHORT, Gravity.CENTER);
        btnVcmConnectionLost.setBackground(getResources().getDrawable(android.R.drawable.presence_offline));
        //removing vcm version from shared preference on vcm lost
        PrefManager.setStringDefaults("finalVersionString",null,CCDTDiagApp.getAppContext());
    }

    /**
     * Compares the stored Dongle, VCM, MCU and BMS versions with the recommended constants for
     * AppConstant.CARTYPE. Any difference reported by VersionCompare, whether older or newer,
     * counts as needing an update. Each flagged component becomes one "X should be updated to Y"
     * line, and a dialog is shown only if at least one flag is set. Exceptions, including a null
     * CARTYPE, are logged and no dialog appears.
     */
    private void allComponentsVersionCheck() {
        // An empty string is the marker for "no update for this component"; branches that never
        // assign a component leave it empty, so the isEmpty checks below skip it.
        String recommendedVCMVer = "", recommendedMCUVer = "", recommendedBMSVer = "";
        String vehicleType;
        // All four versions come from preferences saved elsewhere under these keys; this method
        // does not ask the device.
        SoftwareVersion softwareVersion = new SoftwareVersion(PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext()), PrefManager.getStringDefault("VCMVersion", CCDTDiagApp.getAppContext()), PrefManager.getStringDefault("MCUVersion", CCDTDiagApp.getAppContext()), PrefManager.getStringDefault("BMSVersion", CCDTDiagApp.getAppContext()));
        try {
            HashMap<String, String> mapMessage = new HashMap<>();
            // The dongle is compared for every car type, including unknown ones, and goes straight
            // into the message map under "CCDT-Dongle".
            if (AppUtility.VersionCompare(softwareVersion.getDongle(), AppConstant.LATESTDONGLEVERSION) != 0) {
                softwareVersion.setDongleavailable(true);
                mapMessage.put("CCDT-Dongle", AppConstant.LATESTDONGLEVERSION);
            }

            // Each car-type branch chooses its own set of constants, and not every branch checks
            // every component. The FLA and CRU-LA branches never check BMS, and BAS-GL skips MCU
            // when APB is enabled.
            if (AppConstant.CARTYPE.equals(AppConstant.LionGolf)) {
                if (AppUtility.VersionCompare(softwareVersion.getBms(), AppConstant.LIGBMSVERSION) != 0) {
                    softwareVersion.setBMSavailable(true);
                    recommendedBMSVer = AppConstant.LIGBMSVERSION;
                }
                if (AppUtility.VersionCompare(softwareVersion.getVcm(), AppConstant.LIGVCMVERSION) != 0) {
                    softwareVersion.setVCMavailable(true);
                    recommendedVCMVer = AppConstant.LIGVCMVERSION;
                }
                if (AppUtility.VersionCompare(softwareVersion.getMcu(), AppConstant.LIGMCUVERSION) != 0) {
                    softwareVersion.setMCUavailable(true);
                    recommendedMCUVer = AppConstant.LIGMCUVERSION;
                }
                vehicleType = "LG Gen1 Lithium";
            } else if (AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {

                if (AppUtility.VersionCompare(softwareVersion.getBms(), AppConstant.LIGN2BMSVERSION) != 0) {
                    softwareVersion.setBMSavailable(true);
                    recommendedBMSVer = AppConstant.LIGN2BMSVERSION;
                } else {
                    recommendedBMSVer = "";
                }
                if (AppUtility.VersionCompare(softwareVersion.getVcm(), AppConstant.LIGN2VCMVERSION) != 0) {
                    softwareVersion.setVCMavailable(true);
                    recommendedVCMVer = AppConstant.LIGN2VCMVERSION;
                } else {
                    recommendedVCMVer = "";
                }
                if (AppUtility.VersionCompare(softwareVersion.getMcu(), AppConstant.LIGN2MCUVERSION) != 0) {
                    softwareVersion.setMCUavailable(true);
                    recommendedMCUVer = AppConstant.LIGN2MCUVERSION;
                } else {
                    recommendedMCUVer = "";
                }
                vehicleType = "LG Gen2 Lithium";
            } else if (AppConstant.CARTYPE.equals(AppConstant.FLAGolf)) {
                // Example: with CARTYPE equal to FLAGolf, a stored VCM version that differs from
                // FLAVCMVERSION and an MCU version that matches, only the VCM line is added. The
                // title then ends in "AC-FLA".
                if (AppUtility.VersionCompare(softwareVersion.getVcm(), AppConstant.FLAVCMVERSION) != 0) {
                    softwareVersion.setVCMavailable(true);
                    recommendedVCMVer = AppConstant.FLAVCMVERSION;
                } else {
                    recommendedVCMVer = "";
                }
                if (AppUtility.VersionCompare(softwareVersion.getMcu(), AppConstant.FLAMCUVERSION) != 0) {
                    softwareVersion.setMCUavailable(true);
                    recommendedMCUVer = AppConstant.FLAMCUVERSION;
                } else {
                    recommendedMCUVer = "";
                }
                vehicleType = "AC-FLA";
            } else if (AppConstant.CARTYPE.equals(AppConstant.Tabasco)) {
                if (AppUtility.VersionCompare(softwareVersion.getVcm(), AppConstant.VANGUARDVCMVERSION) != 0) {
                    softwareVersion.setVCMavailable(true);
                    recommendedVCMVer = AppConstant.VANGUARDVCMVERSION;
                } else {
                    recommendedVCMVer = "";
                }
                if (AppUtility.VersionCompare(softwareVersion.getMcu(), AppConstant.VANGUARDMCUVERSION) != 0) {
                    softwareVersion.setMCUavailable(true);
                    recommendedMCUVer = AppConstant.VANGUARDMCUVERSION;
                } else {
                    recommendedMCUVer = "";
                }
                if (AppUtility.VersionCompare(softwareVersion.getBms(), AppConstant.VANGUARDBMSVERSION) != 0) {
                    softwareVersion.setBMSavailable(true);
                    recommendedBMSVer = AppConstant.VANGUARDBMSVERSION;
                }
                vehicleType = "Vanguard Golf Full Vcm";
            } else if (AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
                if (AppUtility.VersionCompare(softwareVersion.getVcm(), AppConstant.LIUTIL7000WhVCMVERSION) != 0) {
                    softwareVersion.setVCMavailable(true);
                    recommendedVCMVer = AppConstant.LIUTIL7000WhVCMVERSION;
                } else {
                    recommendedVCMVer = "";
                }
                if (AppUtility.VersionCompare(softwareVersion.getMcu(), AppConstant.LIUTIL7000WhMCUVERSION) != 0) {
                    softwareVersion.setMCUavailable(true);
                    recommendedMCUVer = AppConstant.LIUTIL7000WhMCUVERSION;
                } else {
                    recommendedMCUVer = "";
                }
                if (AppUtility.VersionCompare(softwareVersion.getBms(), AppConstant.LIUTIL7000WhBMSVERSION) != 0) {
                    softwareVersion.setBMSavailable(true);
                    recommendedBMSVer = AppConstant.LIUTIL7000WhBMSVERSION;

                }
                // In this branch the displayed vehicle type is the car-type constant itself rather
                // than a separate label.
                vehicleType = AppConstant.LiUtil7000Wh;
            } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
                if (AppUtility.VersionCompare(softwareVersion.getVcm(), AppConstant.CRUFLAVCMVERSION) != 0) {
                    softwareVersion.setVCMavailable(true);
                    recommendedVCMVer = AppConstant.CRUFLAVCMVERSION;
                } else {
                    recommendedVCMVer = "";
                }
                if (AppUtility.VersionCompare(softwareVersion.getMcu(), AppConstant.CRUFLAMCUVERSION) != 0) {
                    softwareVersion.setMCUavailable(true);
                    recommendedMCUVer = AppConstant.CRUFLAMCUVERSION;
                } else {
                    recommendedMCUVer = "";
                }
                vehicleType = "CRU-Lead Acid";
            } else if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs)) {
                // Consumer vehicles use one of two constant sets, chosen by the static
                // AppConstant.isConsumerPreMy26 flag.
                if (AppConstant.isConsumerPreMy26) {
                    if (AppUtility.VersionCompare(softwareVersion.getVcm(), AppConstant.CBRIGGSVCMVERSION_PMY26) != 0) {
                        softwareVersion.setVCMavailable(true);
                        recommendedVCMVer = AppConstant.CBRIGGSVCMVERSION_PMY26;
                    } else {
                        recommendedVCMVer = "";
                    }
                    if (AppUtility.VersionCompare(softwareVersion.getMcu(), AppConstant.CBRIGGSMCUVERSION_PMY26) != 0) {
                        softwareVersion.setMCUavailable(true);
                        recommendedMCUVer = AppConstant.CBRIGGSMCUVERSION_PMY26;
                    } else {
                        recommendedMCUVer = "";
                    }
                    if (AppUtility.VersionCompare(softwareVersion.getBms(), AppConstant.CBRIGGSBMSVERSION_PMY26) != 0) {
                        softwareVersion.setBMSavailable(true);
                        recommendedBMSVer = AppConstant.CBRIGGSBMSVERSION_PMY26;
                    } else {
                        recommendedBMSVer = "";
                    }

                } else {
                    if (AppUtility.VersionCompare(softwareVersion.getVcm(), AppConstant.CBRIGGSVCMVERSION) != 0) {
                        softwareVersion.setVCMavailable(true);
                        recommendedVCMVer = AppConstant.CBRIGGSVCMVERSION;
                    } else {
                        recommendedVCMVer = "";
                    }
                    if (AppUtility.VersionCompare(softwareVersion.getMcu(), AppConstant.CBRIGGSMCUVERSION) != 0) {
                        softwareVersion.setMCUavailable(true);
                        recommendedMCUVer = AppConstant.CBRIGGSMCUVERSION;
                    } else {
                        recommendedMCUVer = "";
                    }
                    if (AppUtility.VersionCompare(softwareVersion.getBms(), AppConstant.CBRIGGSBMSVERSION) != 0) {
                        softwareVersion.setBMSavailable(true);
                        recommendedBMSVer = AppConstant.CBRIGGSBMSVERSION;
                    } else {
                        recommendedBMSVer = "";
                    }

                }
                vehicleType = "Vanguard Lithium Consumer";
            } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_Li)) {
                if (AppUtility.VersionCompare(softwareVersion.getVcm(), AppConstant.CRULIVCMVERSION) != 0) {
                    softwareVersion.setVCMavailable(true);
                    recommendedVCMVer = AppConstant.CRULIVCMVERSION;
                } else {
                    recommendedVCMVer = "";
                }
                if (AppUtility.VersionCompare(softwareVersion.getMcu(), AppConstant.CRULIMCUVERSION) != 0) {
                    softwareVersion.setMCUavailable(true);
                    recommendedMCUVer = AppConstant.CRULIMCUVERSION;
                } else {
                    recommendedMCUVer = "";
                }
                if (AppUtility.VersionCompare(softwareVersion.getBms(), AppConstant.CRULIBMSVERSION) != 0) {
                    softwareVersion.setBMSavailable(true);
                    recommendedBMSVer = AppConstant.CRULIBMSVERSION;
                } else {
                    recommendedBMSVer = "";
                }
                vehicleType = "CRU-Lithium";
            } else if (AppConstant.CARTYPE.equals(AppConstant.BAS_GL)) {
                if (AppUtility.VersionCompare(softwareVersion.getVcm(), AppConstant.BASVCMVERSION) != 0) {
                    softwareVersion.setVCMavailable(true);
                    recommendedVCMVer = AppConstant.BASVCMVERSION;
                } else {
                    recommendedVCMVer = "";
                }
                // With APB enabled, the MCU is never flagged for BAS-GL, whatever its stored
                // version.
                if (!AppConstant.isAPBEnabled) {
                    if (AppUtility.VersionCompare(softwareVersion.getMcu(), AppConstant.BASMCUVERSION) != 0) {
                        softwareVersion.setMCUavailable(true);
                        recommendedMCUVer = AppConstant.BASMCUVERSION;
                    } else {
                        recommendedMCUVer = "";
                    }
                } else {
                    recommendedMCUVer = "";
                }
                if (AppUtility.VersionCompare(softwareVersion.getBms(), AppConstant.BASBMSVERSION) != 0) {
                    softwareVersion.setBMSavailable(true);
                    recommendedBMSVer = AppConstant.BASBMSVERSION;
                }
                vehicleType = "Vanguard Golf Vcm Lite";
            } else {
                // For an unrecognised car type only the dongle can be flagged, and the title ends
                // with an empty vehicle type.
                vehicleType = "";
            }

            // Keys used in the message: "VCM", "MCU" and "BMS", alongside the "CCDT-Dongle" key
            // added earlier.
            if (!recommendedVCMVer.isEmpty()) {
                mapMessage.put("VCM", recommendedVCMVer);

            }

            if (!recommendedMCUVer.isEmpty()) {
                mapMessage.put("MCU", recommendedMCUVer);

            }
            if (!recommendedBMSVer.isEmpty()) {
                mapMessage.put("BMS", recommendedBMSVer);

            }
            // The title is built on every run, even when no update is needed and no dialog
            // follows.
            softwareVersion.setPopuptitle(getResources().getString(R.string.software_update_recommend) + " " + vehicleType);
            // The flags and the map entries are always set together, so the message is never empty
            // when this branch is taken.
            if (softwareVersion.isVCMavailable() || softwareVersion.isDongleavailable() || softwareVersion.isMCUavailable() || softwareVersion.isBMSavailable()) {
                StringBuffer buffer = new StringBuffer();
                // HashMap gives no ordering, so the order of lines in the message can differ from
                // the order in which components were checked.
                for (Map.Entry map : mapMessage.entrySet()) {
                    buffer.append(map.getKey() + " should be updated to " + map.getValue() + "\n");
                }
                softwareVersion.setPopupmessage(buffer.toString());
                showUpdateNotification(getActivity(), softwareVersion.getPopuptitle(), softwareVersion.getPopupmessage());
            }
        }catch (Exception exception){
            FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - allComponentsVersionCheck", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Builds the dialog only when none is pending. If a dialog is still open, later calls do
     * nothing, even when the title or message has changed. The dialog cannot be cancelled, so it
     * stays until OK is pressed or onDestroy dismisses it.
     */
    private void showUpdateNotification(final Activity activity, String title, String message) {
        try {
            if (updateNotificationDialog == null) {
                updateNotificationDialog = new CCDTAlertDialog(activity);
                updateNotificationDialog.builder()
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveBtnBackground(R.color.colorAccent)
                        .setPositiveBtnText("Ok")
                        .isCancellable(false)
                        .setTitlebgcolor(R.color.colorAccent)
                        .setTitleIcon(R.drawable.info, CCDTAlertDialog.Icon.Visible)
                        .OnPositiveClicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dropping the reference lets the next version check build a new
                                // dialog.
                                updateNotificationDialog = null;
                            }
                        }).build();
            }
        } catch (Exception exception) {
            FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - showUpdateNotification", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * to show three dot menu option
     *
     * @param menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            // Called directly by ThreeDOTAction on the popup menu, not only by the framework. It
            // unhides share and clear only when both items exist in the inflated menu.
            if (menu.findItem(R.id.action_share) != null) {
                MenuItem shareItem = menu.findItem(R.id.action_share);
                MenuItem clearItem = menu.findItem(R.id.action_clear);
                if (shareItem != null && clearItem != null) {
                    shareItem.setVisible(true);
                    clearItem.setVisible(true);
                }
            }
        }catch (Exception exception){
            FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - onPrepareOptionsMenu", CCDTDiagApp.getAppContext());
        }
       
    }

    /**
     * Builds a new popup from R.menu.main_menu on each click, anchored to the three-dot button.
     * The version items show a centred toast, while share and clear open the static dialogs with
     * the host activity.
     */
    public void ThreeDOTAction() {
        try {
            PopupMenu popup = new PopupMenu(getContext(), buttonThreeDot);
            popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());
            // Reuses the options-menu hook so that the share and clear items hidden in the menu
            // resource become visible in the popup.
            onPrepareOptionsMenu(popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        switch (item.getItemId()) {
                            case R.id.action_settings:
                                AppUtility.showToastAtCenter(R.string.ccdt_app_version, AppConstant.DiagAppVersion, Toast.LENGTH_SHORT, Gravity.CENTER);
                                break;
                            case R.id.action_dongle:
                                // Shows the stored "DongleVersion" preference, the same value used
                                // as the dongle version in allComponentsVersionCheck.
                                AppUtility.showToastAtCenter(R.string.dongle_version, PrefManager.getStringDefault("DongleVersion", getContext()), Toast.LENGTH_SHORT, Gravity.CENTER);
                                break;
                            case R.id.action_btfw:
                                // The empty-string prefix turns AppConstant.dongleHwVersion into
                                // text, whatever its type.
                                AppUtility.showToastAtCenter(R.string.btfw_version, "" + AppConstant.dongleHwVersion, Toast.LENGTH_SHORT, Gravity.CENTER);
                                break;

                            case R.id.action_share:

                                showLogDialog(getActivity());
                                break;
                            case R.id.action_clear:
                                clearLogDialog(getActivity());
                                break;
                        }
                    }catch (Exception exception){
                        FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - ThreeDOTAction - Header", CCDTDiagApp.getAppContext());
                    }
                    // Returns true for every item, so the click counts as handled even for ids the
                    // switch does not list.
                    return true;
                }
            });
            popup.show();
        } catch (Exception exception) {
            FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());

        }
    }

    /**
     * Password-gated dialog for turning file logging on. The buttons are created with null
     * listeners and given their real handlers in the OnShowListener. This keeps Enable from
     * closing the dialog automatically, so a wrong password leaves it open and shows an error.
     */
    public static void EnableLogWrite(final Activity activity) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.alert_dialog_log, null);
            final EditText userInput =  layout.findViewById(R.id.userInputPassword);

            final AlertDialog alertDialog;
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(layout)
                    .setTitle(activity.getResources().getString(R.string.enable_log_pref))
                    .setPositiveButton(R.string.enable, null)
                    .setNegativeButton(R.string.disable, null)
                    .setNeutralButton(R.string.cancel, null);

            alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    AlertDialog dialog = (AlertDialog) dialogInterface;
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The typed text must equal the R.string.log_password resource
                            // exactly; on a match, logging is enabled through PrefManager and the
                            // dialog closes.
                            if (userInput.getText().toString().equals(activity.getString(R.string.log_password))) {
                                PrefManager.enableLogging(true, CCDTDiagApp.getAppContext());
                                alertDialog.dismiss();
                            } else {
                                userInput.setError("password mismatch");
                            }
                        }
                    });
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    
                    // Shows only the buttons that fit the current state. When logging is already
                    // on, Enable and the password field are hidden; otherwise Disable is hidden.
                    if (PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
                        positiveButton.setVisibility(View.GONE);
                        userInput.setVisibility(View.GONE);
                    } else {
                        negativeButton.setVisibility(View.GONE);
                    }
                    // Disable only closes the dialog; this handler changes no preference itself.
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    // Cancel closes the dialog without any change.
                    Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }catch (Exception exception){
            FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - EnableLogWrite", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Offers only the log files that exist: DiagAppLog under files/subscribe and UpgradeLog under
     * files/upgrade. If neither exists, a "file not found" toast is shown instead.
     */
    public static void showLogDialog(final Activity activity) {
        try {
            ArrayList<Uri> files = new ArrayList<>();
            ArrayList<String> logType = new ArrayList<>();
            File DiagAppLog = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/subscribe/DiagAppLog.txt");
            if (DiagAppLog.exists()) {
                Uri uri = FileProvider.getUriForFile(activity,"com.cc.ccdtdiagapp.provider",DiagAppLog);
                files.add(uri);
                logType.add("DiagAppLog");
            }
            File UpgradeLog = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/UpgradeLog.txt");
            if (UpgradeLog.exists()) {
                Uri uri = FileProvider.getUriForFile(activity,"com.cc.ccdtdiagapp.provider",UpgradeLog);
                files.add(uri);
                logType.add("UpgradeLog");
            }
            if (logType.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.logfile_choose));
                // "All" is added only when both logs exist, so it appears last and the list
                // indices stay aligned with the file names.
                if (logType.size() > 1) {
                    logType.add("All");
                }
                final String[] logs = logType.toArray(new String[logType.size()]);
                // A one-element array lets the anonymous listener update the selection. It starts
                // as logs[0] to match the preselected index 0, so pressing Share without touching
                // the list shares the first log.
                final String[] choosedItem = {logs[0]};
                builder.setSingleChoiceItems(logs, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        choosedItem[0] = logs[i];
                    }
                });
                builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The folder is derived from the chosen name. Example: "UpgradeLog"
                        // resolves to files/upgrade/UpgradeLog.txt, and its encrypted copy is
                        // written to files/upgrade/UpgradeLog_ccdt.txt.
                        if (!choosedItem[0].equals("All")) {
                            String folder = "";
                            if (choosedItem[0].equals("UpgradeLog")) {
                                folder = "/upgrade/";
                            } else {
                                folder = "/subscribe/";
                            }
                            String path = folder + choosedItem[0] + ".txt";

                            File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), path);
                            try {
                                // The file is checked again here because it can be cleared between
                                // the dialog opening and Share being pressed.
                                if (file.exists()) {
                                    // Sharing requires an internet connection; without one, only a
                                    // toast is shown.
                                    if (InternetUtility.checkInternetConnection(activity)) {
                                        // Device details are written through FileWrite.Log before
                                        // encryption, so they are logged just ahead of the copy
                                        // being made.
                                        FileWrite.Log(DeviceInfo.getDeviceInfo(activity), "Log File", "Subscribe", "Device Info", CCDTDiagApp.getAppContext());
                                        String encryptedPath = folder + choosedItem[0] + "_ccdt.txt";
                                        File encryptedFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), encryptedPath);
                                        // Writes an encrypted copy through CryptoUtils.encryptLog
                                        // and shares only that copy as text/plain; the plain log
                                        // file is left in place.
                                        CryptoUtils.encryptLog("LOG_KEY_16_BYTES", file, encryptedFile);
                                        InternetUtility.callShareIntent(Objects.requireNonNull(activity), encryptedFile, "text/plain");
                                    } else {
                                        AppUtility.showToastAtCenter(R.string.sharingWithOutInternet, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                                    }
                                } else {
                                    AppUtility.showToastAtCenter(R.string.fileDoesNotExists, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                                }
                            } catch (Exception exception) {
                                FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());

                            }
                        } else if (InternetUtility.checkInternetConnection(activity)) {
                            // "All": both logs are listed, so both are encrypted and shared together.
                            try {
                                FileWrite.Log(DeviceInfo.getDeviceInfo(activity), "Log File", "Subscribe", "Device Info", CCDTDiagApp.getAppContext());
                                ArrayList<Uri> encrypted = new ArrayList<>();
                                // "All" is offered only when both logs existed at dialog creation,
                                // so both fixed paths are encrypted and collected as FileProvider
                                // URIs for one multi-file share.
                                for (String log : new String[]{"/subscribe/DiagAppLog", "/upgrade/UpgradeLog"}) {
                                    File encryptedFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), log + "_ccdt.txt");
                                    CryptoUtils.encryptLog("LOG_KEY_16_BYTES", new File(CCDTDiagApp.getAppContext().getFilesDir(), log + ".txt"), encryptedFile);
                                    encrypted.add(FileProvider.getUriForFile(activity, "com.cc.ccdtdiagapp.provider", encryptedFile));
                                }
                                InternetUtility.shareMultipleFilesIntent(activity, encrypted);
                            } catch (Exception exception) {
                                FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                            }
                        } else {
                            AppUtility.showToastAtCenter(R.string.sharingWithOutInternet, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                        }

                    }
                });
                // A null listener means Cancel only closes the dialog.
                builder.setNegativeButton("Cancel", null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            } else
                AppUtility.showToastAtCenter(R.string.fileNotfound, "", Toast.LENGTH_SHORT, Gravity.CENTER);

        }catch (Exception exception){
            FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - showLogDialog", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Asks for confirmation before FileWrite.clearALlLogFiles runs. The dialog cannot be
     * cancelled, and the negative handler does nothing itself.
     */
    public static void clearLogDialog(Activity activity){
        try {
            CCDTAlertDialog clearLogAlert = new CCDTAlertDialog(activity);
            clearLogAlert.builder()
                    .setTitle(activity.getResources().getString(R.string.warning))
                    .setMessage(activity.getResources().getString(R.string.alert_clear_log_files))
                    .setNegativeBtnText(activity.getResources().getString(R.string.cancel))
                    .setPositiveBtnBackground(R.color.red)
                    .setPositiveBtnText(activity.getResources().getString(R.string.ok))
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.red)
                    .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                    .OnPositiveClicked(v -> {
                        //clear all logs
                        FileWrite.clearALlLogFiles();
                    })
                    .OnNegativeClicked(v -> {

                    })
                    .build();
        }catch (Exception exception){
            FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - clearLogDialog", CCDTDiagApp.getAppContext());
        }
    }

    private void askUserForExtStorageSharedSpace() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext());
        String enggParentRoot = sharedPreferences.getString("enggParentRoot", "");
        if (enggParentRoot != null) {
            enggParentRoot.isEmpty();
        }
    }


    /**
     * Called from the VersionsID branch with AppConstant.CARTYPE and shows the mapped number as
     * text. Example: "CRU-Li" gives 8, so variantTxt shows "8". A string not listed gives "-1",
     * and a null argument makes the switch throw, which is caught and logged.
     */
    public void setVehicleTypeForTest(String cartype){
        //LG Gen1 Lithium - 1, LG Gen2 Lithium - 2, AC-FLA - 3, Vanguard Golf Full Vcm - 4, Li-Util - 5, CRU-LA - 6, Consumer - 7, CRU-Li - 8, Vanguard Golf Vcm Lite - 9, unknown - -1
        try {
            int value=-1;
            switch (cartype){
                case "LiG" : value=1;
                    break;
                case "LiGN2" : value=2;
                    break;
                case "FLA" : value=3;
                    break;
                case "Vanguard" : value=4;
                    break;
                case "Utility Lithium" : value=5;
                    break;
                case "CRU-LA" : value=6;
                    break;
                case "Consumer-Briggs" : value=7;
                    break;
                case "CRU-Li" : value=8;
                    break;
                case "BAS-GL" : value=9;
                    break;
            }
            variantTxt.setText(""+value);
        }catch (Exception exception){
            FileWrite.Log(exception.getMessage() + FileWrite.limitStackTrace(exception.getStackTrace()), "Log File", "Subscribe", "Exception - setVehicleTypeForTest", CCDTDiagApp.getAppContext());
        }
    }

}
