/*
 * Lets the user list upgrade files, pick one and run an upgrade whose steps are carried out
 * elsewhere and reported back here as local broadcasts. The file-list button runs
 * actionOnFileListClick, which asks for version details and starts LoadUpgradeFiles side by side;
 * processFiles and the VersionsID broadcast each fill part of the screen, and whichever arrives
 * second closes the wait dialog. The Upgrade button resets shared state in AppConstant and
 * PrefManager, unzips the chosen file and shows any warnings, and then startUpgrade sends the
 * start request. mUpgradeMessageReceiver is registered only between onResume and onPause and turns
 * progress, NACK, cancel and completion broadcasts into messages on one reused progressDialog.
 * onResume replays the last AppConstant.upgradeStatus so that a paused screen catches up.
 */
package com.cc.ccdtdiagapp.ui.upgrade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.MainActivity;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.filehandler.StorageUtil;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.Dialog;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.upgrade.C13Parser;
import com.cc.ccdtdiagapp.utilities.upgrade.CCDTPackets;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Serves as the click listener for both buttons and as the LoadUpgradeFiles callback; each handler
 * rewrites the message of the same progressDialog rather than creating a new one.
 */
public class UpgradeFragment extends Fragment implements View.OnClickListener, LoadUpgradeFiles.LoadUpgradeFilesResponse {
    /**
     * Read by showUpdateCompleteAlertDialog to decide whether the 15-second MCU reset countdown
     * runs first; this class itself only ever sets it to false (in startUpdate, before the second
     * MCU start and after the countdown).
     */
    public static Boolean isMCUComponentFlashed = false;
    /**
     * Numerator of the packet-count messages in updatePacketsTransferStatus; this class reads it
     * but never writes it.
     */
    public static int transferredPackets = -1;
    /**
     * Selects the branch in updateNACKDetails and decides which NACKResponse and ECU_PROGRESS
     * extras are used; -1 means no NACK, and within this class only sameVersionAvailable sets it
     * back to -1.
     */
    public static int nackVal = -1;
    /**
     * Position of the checked radio button, which equals its view id because createRadioButton
     * numbers the buttons 0..n-1; -1 means nothing is selected, and each list rebuild restores it.
     */
    private int clickedItemIndex = -1;
    private TextView lblVcm, lblDongle, lblBms, lblMcuApp, lblVersionSubTitle;
    private ProgressDialog fileExtractionProgressDialog;
    private ProgressDialog progressDialog;
    private CoordinatorLayout coordinatorLayout;
    private Button btn_fileDownload;
    private Button btn_Upgrade;
    private RadioGroup radioBtnGroup;
    /**
     * The version reply and the file list arrive independently: gotOneResponse records that the
     * first one came, so the second dismisses the wait dialog; isExtractingStopped is set by that
     * dialog's Cancel button so that late results clear the screen instead of filling it.
     */
    private Boolean isExtractingStopped = false, gotOneResponse = false;
    /**
     * Time of the last accepted tap on the progress dialog's cancel button, used by the
     * half-second tap filter in startUpgrade.
     */
    private long mPrevClickTime = 0;
    /**
     * True from a file-list button press until the next broadcast with an action is handled;
     * CAR_STATUS_UI_UPDATE opens the car-type picker only while it is set.
     */
    private boolean isClicked = false;
    /**
     * Holds the last cancel confirmation so onPause can close it.
     */
    private AlertDialog cancelAlertDialog = null;
    /**
     * Non-null while a completion dialog exists, so a second completion event does not stack
     * another one; pressing its OK clears it.
     */
    private CCDTAlertDialog upgradeCompleteDialog;
    /**
     * Last packet-transfer status seen, replayed by getUpdateStatusWhenAppResumes because
     * broadcasts sent while paused are never received; -1 replays the not-yet-started message.
     */
    private int packetTransferedBeforePause = -1;
    /**
     * Suffix for the terminated message, filled only when nackVal is UPGRADE_TERMINATED; extras
     * error_code_2=4, error_code_1=7 and error_code_3=0 give "\nCode - 4.7.0".
     */
    private String errorCodeMsg = "";
    /**
     * Last generic-failure line; the copy stored under "genericStatus" in PrefManager is the one
     * updateProgressPercentage actually shows.
     */
    private String genericStatus = "";
    /**
     * Last retry line, for example "\n Retry In Progress - 2 / 5"; it is also stored in
     * PrefManager for updateProgressPercentage, and startUpdate empties both stored lines before
     * each run.
     */
    private String retryStatus = "";


    /**
     * Builds the screen with every version label hidden and Upgrade disabled; Upgrade becomes
     * usable only after a file list, a version reply, a failure or an accepted cancel. The
     * progress dialog is created once here and reused by every later stage.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);
        coordinatorLayout = view.findViewById(R.id.upgradeFragment);
        btn_fileDownload = view.findViewById(R.id.btn_fileDownload);
        btn_Upgrade = view.findViewById(R.id.btn_Upgrade);

        ScrollView scrollView = view.findViewById(R.id.fileListLayout);
        radioBtnGroup = scrollView.findViewById(R.id.fileListRadioGroup);

        lblVcm = view.findViewById(R.id.lblvcm);
        lblVcm.setVisibility(View.INVISIBLE);

        lblDongle = view.findViewById(R.id.lbldongle);
        lblDongle.setVisibility(View.INVISIBLE);

        lblBms = view.findViewById(R.id.lblbms);
        lblBms.setVisibility(View.INVISIBLE);

        TextView lblMcuOs = view.findViewById(R.id.lblmcuos);
        // The MCU OS label is looked up only to be hidden with GONE; nothing in this class fills
        // it.
        lblMcuOs.setVisibility(View.GONE);

        lblMcuApp = view.findViewById(R.id.lblmcuapp);
        lblMcuApp.setVisibility(View.INVISIBLE);

        lblVersionSubTitle = view.findViewById(R.id.lblversionsubtitle);
        lblVersionSubTitle.setVisibility(View.INVISIBLE);

        btn_fileDownload.setOnClickListener(this);
        btn_Upgrade.setOnClickListener(this);
        btn_Upgrade.setEnabled(false);

        progressDialog = new ProgressDialog(getContext());
        // Back presses and outside taps do not close it, so during an upgrade it leaves the screen
        // only through its button or through a handler dismissing it.
        progressDialog.setCancelable(false);
        // The empty listener only gives the dialog a button labelled cancel; startUpgrade later
        // sets its own click listener on the button view, which replaces this one and also skips
        // the dialog's automatic dismiss on button click.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.cancel), (dialogInterface, i) -> {
        });

        warnUserAboutOlderVersions();
        // Runs after the warning is queued, so no stale radio buttons or version text remain from
        // an earlier view of this fragment.
        clearAllUIComponents();
        return view;
    }

    /**
     * Shows a non-cancellable warning only when the NOT_ACCESSED_INTERNET_FOR_XX_DAYS preference
     * is true. Its version-check button opens the Play Store app when PLAY_STORE_VERSION_AVAILABLE
     * is true and otherwise only shows an already-updated toast; the skip button does nothing.
     */
    private void warnUserAboutOlderVersions() {
        boolean isDialogRequired = PrefManager.getBooleanDefault("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", CCDTDiagApp.getAppContext());
        if (isDialogRequired) {
            new CCDTAlertDialog(getActivity()).builder()
                    .setTitle(getResources().getString(R.string.warning))
                    .setMessage(getResources().getString(R.string.staleUpgradeWarning))
                    .setNegativeBtnText(getResources().getString(R.string.skip))
                    .setPositiveBtnBackground(R.color.red)
                    .setPositiveBtnText(getResources().getString(R.string.versionCheck))
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.red)
                    .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                    .OnPositiveClicked(v -> {
                        boolean isPlayStoreHasNewVersion = PrefManager.getBooleanDefault("PLAY_STORE_VERSION_AVAILABLE", CCDTDiagApp.getAppContext());
                        if (isPlayStoreHasNewVersion) {
                            InternetUtility.callPlayStoreApp(requireActivity());
                        } else {
                            Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.alreadyUpdatedVersion), Toast.LENGTH_SHORT).show();
                        }
                    }).OnNegativeClicked(v -> {
                        //Do Nothing
                    }).build();
        }
    }

    /**
     * The receiver is unregistered here as well as in onPause; it is a final field, so the same
     * object is passed both times.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mUpgradeMessageReceiver);
    }


    /**
     * Callback with the loaded file list. Upgrade is enabled at once, the wait dialog is closed
     * only if the version reply came first (otherwise updateVersionDetails closes it), and the
     * flag then records that one result has arrived. A cancelled wait clears the screen; an empty
     * list only shows a not-found toast and leaves the old buttons in place.
     */
    @Override
    public void processFiles(List<String> fileNames) {
        btn_Upgrade.setEnabled(true);
        if (gotOneResponse) {
            try {
                // The dialog is null when the list was loaded without actionOnFileListClick, as in
                // the detached-dongle path of onResume.
                if (fileExtractionProgressDialog != null) {
                    fileExtractionProgressDialog.dismiss();
                }
            } catch (Exception excep) {
                FileWrite.Log(excep.getMessage() + FileWrite.limitStackTrace(excep.getStackTrace()), "Log File", "Subscribe", "Exception - fileExtractionProgressDialog - UpgradeFragment", CCDTDiagApp.getAppContext());
            }
        }
        gotOneResponse = true;
        if (isExtractingStopped == false) {
            if (fileNames.isEmpty() == false) {
                // Old buttons go first so the new buttons' ids 0..n-1 line up with
                // clickedItemIndex.
                radioBtnGroup.removeAllViews();
                createRadioButton(fileNames);
            } else {
                AppUtility.showToastAtCenter(R.string.fileNotFound, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        } else {
            // extraction was cancelled, so don't populate the UI
            clearAllUIComponents();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {

            // Twelve actions are registered before the saved state is replayed, so an event that
            // arrives while the replay runs is still handled.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("VersionsID");
            intentFilter.addAction("DOWNLOAD_IMAGE_STATUS");
            intentFilter.addAction("FILE_CORRUPTED");
            intentFilter.addAction("UPGRADE_CANCEL_COMMAND_ID");
            intentFilter.addAction("ResponseFailure");
            intentFilter.addAction("UPGRADE_COMPLETE_COMMAND_ID");
            intentFilter.addAction("CAR_STATUS_UI_UPDATE");
            intentFilter.addAction("NACKResponse");
            intentFilter.addAction("ECU_PROGRESS");
            intentFilter.addAction("REFRESH_LIST");
            intentFilter.addAction("MCU_BRIDGE_UPGRADE_COMPLETED");
            intentFilter.addAction("BMSVersion");
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mUpgradeMessageReceiver, intentFilter);

            // check if left-scroll disabled from any other page
            if (((SubHome) requireActivity()).checkForClickableOfButtons() == false) {
                ((SubHome) requireActivity()).leftScrollEnable();
            }
            // detached dongle: only the dongle upgrade is offered
            if (PrefManager.getBooleanDefault("isDetachedDongle", CCDTDiagApp.getAppContext())) {
                ((SubHome) requireActivity()).leftScrollDisable();
                // In detached-dongle mode the list comes from the LoadUpgradeFiles call just below
                // rather than from the button, so the button is switched off; createRadioButton
                // then keeps only the dongle file.
                btn_fileDownload.setEnabled(false);
                btn_fileDownload.setClickable(false);

                // load the file list now
                new LoadUpgradeFiles(UpgradeFragment.this).execute();

                // A stored version such as "1.2" becomes "\t<dongleSoftware text>\t:\t1.2"; an
                // empty value leaves the label hidden.
                String version = PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext());
                if (version.isEmpty() == false) {
                    version = "\t" + getResources().getString(R.string.dongleSoftware) + "\t:\t" + version;
                    lblDongle.setText(version);
                    lblDongle.setVisibility(View.VISIBLE);
                }
                lblVersionSubTitle.setText("\t" + getResources().getString(R.string.versionDetails));
                lblVersionSubTitle.setVisibility(View.VISIBLE);
            }

            // Any exception in the steps above is only logged, so this replay is skipped when an
            // earlier step throws.
            getUpdateStatusWhenAppResumes();

        } catch (Exception excep) {
            FileWrite.Log(excep.getMessage() + FileWrite.limitStackTrace(excep.getStackTrace()), "Log File", "Subscribe", "Exception - onResume - UpgradeFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Replays the state recorded in AppConstant.upgradeStatus, because broadcasts sent while the
     * fragment was paused were missed. The dialog is shown first for every state but NONE, and the
     * matching handler then rewrites or dismisses it; the cancel replay passes -1, which only
     * resets the cancel flag and leaves the dialog showing.
     */
    private void getUpdateStatusWhenAppResumes() {
        if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE) {
            progressDialog.show();
        }
        if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.UPGRADE_COMPLETE_RESPONSE) {
            upgradeCompleted();
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.CANCELLED) {
            upgradeCancelled(-1);
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.FILE_CORRUPTED) {
            fileCorrupted();
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.DOWNLOAD_IMAGE_STATUS) {
            // Uses this instance's saved status; a new fragment instance starts at -1 and so shows
            // the not-yet-started text.
            updatePacketsTransferStatus(packetTransferedBeforePause);
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.RESPONSE_FAIL) {
            responseFailure();
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS) {
            updateVersionDetails();
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.ECU_PROGRESS) {
            updateProgressPercentage();
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.NACK_RESPONSE) {
            updateNACKDetails();
        }
    }

    /**
     * Dialogs are closed before the screen goes to the background, and unregistering sits outside
     * the try so it still runs if a dismiss throws. Until onResume, progress is followed only
     * through AppConstant.upgradeStatus.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (cancelAlertDialog != null) {
                cancelAlertDialog.dismiss();
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception excp) {
            FileWrite.Log(excp.getMessage() + FileWrite.limitStackTrace(excp.getStackTrace()), "Log File", "Subscribe", "Exception - onPause - UpgradeFragment", CCDTDiagApp.getAppContext());
        }
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mUpgradeMessageReceiver);
    }

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, so every handler may
     * touch the views directly. All handlers share one try, so an exception, for example a
     * non-numeric BMS reply, is logged and the rest of that handler is skipped.
     */
    private final BroadcastReceiver mUpgradeMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case "UPGRADE_CANCEL_COMMAND_ID":
                            // cancelAckRes 1 means the cancel was accepted and 15 that it was
                            // rejected; the default -1 matches neither branch of upgradeCancelled.
                            upgradeCancelled(intent.getIntExtra("cancelAckRes", -1));
                            break;
                        case "FILE_CORRUPTED": {
                            fileCorrupted();
                            break;
                        }
                        case "DOWNLOAD_IMAGE_STATUS": {
                            // A missing extra gives -1, which updatePacketsTransferStatus treats
                            // as a transfer not yet started.
                            int packetTransferredStatus = intent.getIntExtra("packetTransferStatus", -1);
                            updatePacketsTransferStatus(packetTransferredStatus);
                            break;
                        }
                        case "VersionsID": {
                            updateVersionDetails();
                            break;
                        }
                        case "REFRESH_LIST": {
                            // Same flow as the file-list button, but without the VCM status check
                            // and without setting isClicked.
                            actionOnFileListClick();
                            break;
                        }
                        case "ResponseFailure": {
                            responseFailure();
                            // Left scrolling comes back only when SubHome's
                            // checkForClickableOfButtons returns false.
                            if (((SubHome) getActivity()).checkForClickableOfButtons() == false) {
                                ((SubHome) getActivity()).leftScrollEnable();
                            }
                            break;
                        }
                        case "UPGRADE_COMPLETE_COMMAND_ID": {
                            upgradeCompleted();
                            break;
                        }
                        case "CAR_STATUS_UI_UPDATE": {
                            // A vehicle status change closes both dialogs, disables Upgrade and
                            // clears the screen, so the list must be loaded again.
                            if (fileExtractionProgressDialog != null) {
                                fileExtractionProgressDialog.dismiss();
                            }
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            btn_Upgrade.setEnabled(false);
                            // soft reset and clear UI components
                            clearAllUIComponents();
                            // The car-type picker opens only if this change followed a file-list
                            // press and the VCM is now reported off.
                            if (isClicked) {
                                if (!AppConstant.VCM_STATUS_ON) {
                                    selectCarTypeAsVcmNotFound();
                                }
                            }
                            break;
                        }
                        case "NACKResponse":
                            // nackVal is read as it stands when this broadcast arrives; the code
                            // string is kept so updateNACKDetails can append it to the terminated
                            // message.
                            if (nackVal == AppConstant.UPGRADE_TERMINATED) {
                                errorCodeMsg = "\nCode - " + intent.getIntExtra("error_code_2", 0) + "." + intent.getIntExtra("error_code_1", 0) + "." + intent.getIntExtra("error_code_3", 0);
                            }
                            updateNACKDetails();
                            break;
                        case "ECU_PROGRESS":
                            if (nackVal == AppConstant.GENERIC_STATUS) {
                                // Only a report for ECU 7 replaces the stored status line; other
                                // ECUs leave the earlier one. If getStatusMessageForGenericFailure
                                // maps the code to a text T and generic_stat_data_1 is 12, the
                                // line is "\nT:12".
                                int ecuStatus = intent.getIntExtra("generic_stat_ecu", 0);
                                if (ecuStatus == 7) {
                                    int statuCode = intent.getIntExtra("generic_stat_code", 0);
                                    String statusMessage = AppUtility.getStatusMessageForGenericFailure(statuCode);
                                    genericStatus = "\n" + statusMessage + ":" + intent.getIntExtra("generic_stat_data_1", 0);
                                    PrefManager.setStringDefaults("genericStatus", genericStatus, CCDTDiagApp.getAppContext());
                                }
                            } else if (nackVal == AppConstant.RETRY_STATUS) {
                                // retry_count 2 and max_retry 5 give "2 / 5", the stored line "\n
                                // Retry In Progress - 2 / 5" and a snackbar "Update failed. Retry
                                // started 2 / 5". A count of 0 is only logged, and the stored
                                // retry line stays as it was.
                                int currentRetry = intent.getIntExtra("retry_count", 0);
                                int maxRetry = intent.getIntExtra("max_retry", 0);
                                if (currentRetry != 0) {
                                    String retryInFraction = currentRetry + " / " + maxRetry;
                                    retryStatus = "\n Retry In Progress - " + retryInFraction;
                                    PrefManager.setStringDefaults("retryStatus", retryStatus, CCDTDiagApp.getAppContext());
                                    updateSnackBarMessage("Update failed. Retry started " + retryInFraction);
                                } else {
                                    FileWrite.Log(currentRetry + "/" + maxRetry, "Log File", "Subscribe",
                                            "ECU_RETRY_IF_ZERO", CCDTDiagApp.getAppContext());
                                }
                                Log.i("retrycount / maxcount", currentRetry + "/" + maxRetry);
                            }
                            // Runs for every ECU_PROGRESS whatever nackVal is, so the shown
                            // percentage always follows the stored value.
                            updateProgressPercentage();
                            break;
                        case "MCU_BRIDGE_UPGRADE_COMPLETED":
                            updateMCUAfterDelay();
                            break;
                        // Reply to the BMS version request that onClick sends for BMS files on
                        // four car types; the upgrade for such a file starts from here or not at
                        // all.
                        case "BMSVersion": {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            String bmsResponse = intent.getStringExtra("responseBytes");
                            if (bmsResponse != null) {
                                Vector parsedVal = AppUtility.getParametersValues(bmsResponse);
                                if (parsedVal != null && parsedVal.size() > 0) {
                                    // The first space-separated token of the first parsed value is
                                    // read as a number: "8.5 ..." gives 8.5 and starts the update,
                                    // while "8 ..." or "7.9 ..." shows the warning and starts
                                    // nothing. A token that is not a number throws, and the outer
                                    // catch logs it.
                                    float bmsHardwareVersion = Float.parseFloat(parsedVal.get(0).toString().split(" ")[0]);
                                    if (bmsHardwareVersion <= 8) {
                                        new CCDTAlertDialog(UpgradeFragment.this.requireActivity()).builder()
                                                .setTitle(getResources().getString(R.string.warning))
                                                .setMessage(getResources().getString(R.string.bmsUpdateWarning))
                                                .setPositiveBtnBackground(R.color.red)
                                                .setPositiveBtnText(getResources().getString(R.string.ok))
                                                .isCancellable(false)
                                                .setTitlebgcolor(R.color.red)
                                                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                                                .OnPositiveClicked(v -> {
                                                })
                                                .build();
                                    } else {
                                        startUpdate();
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // Cleared for every action, so isClicked matters only to a
                    // CAR_STATUS_UI_UPDATE that is the first broadcast after the press.
                    isClicked = false;
                }
            } catch (Exception excep) {
                FileWrite.Log(excep.getMessage() + FileWrite.limitStackTrace(excep.getStackTrace()), "Log File", "Subscribe", "Exception - mUpgradeMessageReceiver - UpgradeFragment", CCDTDiagApp.getAppContext());
            }
        }
    };

    /**
     * Resets the status to NONE and picks the completion path from the extension of the stored
     * selectedUpgradeFile. A .bin file leads to the dialog that restarts the app; a .c13 file with
     * MCUFilecount 0 keeps the dialog open with the MCU OS completion text; every other case shows
     * the normal completion dialog.
     */
    private void upgradeCompleted() {
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
        isExtractingStopped = false;
        String fileName = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
        // The name is null after an accepted cancel or a version refresh; then nothing is shown
        // and the progress dialog is left as it is.
        if (fileName == null) {
            return;
        }
        // The extension runs from the last dot to the end and is compared ignoring case, so
        // "abc.C13" gives ".C13" and matches the .c13 branch.
        String extension = fileName.substring(fileName.lastIndexOf("."));

        if (extension.equalsIgnoreCase(".bin")) {
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            // dongle
            showUpdateCompleteAlertDialog(getActivity(), "Upgrade", getResources().getString(R.string.dongleUpgradeCompleted), R.drawable.info, true);
        } else {
            if (extension.equalsIgnoreCase(".c13")) {

                // MCUFilecount 0 is the value that updatePacketsTransferStatus labels as the MCU
                // OS part, so here the dialog stays up with the OS-complete text instead of the
                // completion dialog.
                if (AppConstant.MCUFilecount == 0) {
                    progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    progressDialog.setMessage(getResources().getString(R.string.mcuOsPacketsTransferCompleted));
                    progressDialog.show();

                } else {
                    // ecu
                    progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    progressDialog.dismiss();
                    showUpdateCompleteAlertDialog(getActivity(), "Upgrade", getResources().getString(R.string.upgradeCompleted), R.drawable.info, false);
                }
            } else {
                // ecu
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                progressDialog.dismiss();
                showUpdateCompleteAlertDialog(getActivity(), "Upgrade", getResources().getString(R.string.upgradeCompleted), R.drawable.info, false);
            }
        }
    }

    /**
     * The cancel flag is reset whatever the result. Result 1 (accepted) returns the status to
     * NONE, drops the image array and the downloaded file and clears the selection, so the file
     * must be picked and unzipped again. Result 15 (rejected) brings the dialog back with its
     * cancel button hidden, so no second cancel can be requested. Any other value changes nothing
     * else.
     */
    private void upgradeCancelled(int result) {
        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
        if (result == 1) {
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
            progressDialog.dismiss();
            // clear upgrade packets
            AppConstant.totalUpgradeImage = null;

            // clear file from the disk
            String fileName = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
            // Same folder that startUpdate unzips into and OnMCUFileSelect reads from.
            FileWrite.clearFile("/bin/download/" + fileName);

            PrefManager.setStringDefaults("selectedUpgradeFile", null, CCDTDiagApp.getAppContext());
            btn_Upgrade.setEnabled(true);
        } else if (result == 15) {
            // cancel is rejected. show a pop-up
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
            progressDialog.show();
            AppUtility.showToastAtCenter(R.string.cancelRejected, "", Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    private void fileCorrupted() {
        Dialog.createMessageDialog(getActivity(), getResources().getString(R.string.ecuFileCorrupted));
        // The failed text is set before dismissing, so it is what shows if the dialog is shown
        // again before another stage rewrites it; the button is restored for the next run, and
        // status NONE lets both buttons work again.
        progressDialog.setMessage(getResources().getString(R.string.upgradeFailedMsg));
        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        progressDialog.dismiss();
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
    }

    /**
     * Turns the status into a message: -1 not started, 0 transferring with a packet count, 1
     * transfer done with the cancel button hidden; any other value keeps the old message. The
     * status is stored for replay after a pause, and the dialog is shown at the end in every case.
     */
    private void updatePacketsTransferStatus(int packetTransferringStatus) {

        if (packetTransferringStatus == -1) {

            // packet transfer not yet started
            progressDialog.setMessage(getResources().getString(R.string.ecuUpgradeProgressMsg));
            progressDialog.setCancelable(false);
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        } else if (packetTransferringStatus == 0) {
            // packets are being transferred

            String fileName = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
            // During the bridge step of a double-flash MCU update the generic packet text is used
            // whatever the file type. transferredPackets 120 with a 480-entry totalUpgradeImage
            // gives "<packetsTransferringMsg text>120 / 480".
            if (PrefManager.getStringDefault("MCU_UPGRADE", CCDTDiagApp.getAppContext()).equals("BRIDGE_UPDATE_START"))
            {
                progressDialog.setMessage(getResources().getString(R.string.packetsTransferringMsg) + transferredPackets + " / " + AppConstant.totalUpgradeImage.length);
            } else {
                // An empty stored file name leaves the previous message in place.
                if (fileName.isEmpty() == false) {
                    String extension = fileName.substring(fileName.lastIndexOf("."));
                    if (extension.equalsIgnoreCase(".c13")) {
                        // For .c13 files MCUFilecount 0 selects the OS text and 1 the App text;
                        // any other count leaves the previous message.
                        if (AppConstant.MCUFilecount == 0)
                            progressDialog.setMessage(getResources().getString(R.string.mcuOsPacketsTransferInfo) + transferredPackets + " / " + AppConstant.totalUpgradeImage.length);
                        if (AppConstant.MCUFilecount == 1)
                            progressDialog.setMessage(getResources().getString(R.string.mcuAppPacketsTransferInfo) + transferredPackets + " / " + AppConstant.totalUpgradeImage.length);
                    } else {
                        progressDialog.setMessage(getResources().getString(R.string.packetsTransferringMsg) + transferredPackets + " / " + AppConstant.totalUpgradeImage.length);
                    }
                }
            }
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

        } else if (packetTransferringStatus == 1) {
            // packet transfer completed
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
            // Once all packets are sent the cancel button is hidden, so no cancel can be requested
            // from this stage.
            progressDialog.setMessage(getResources().getString(R.string.packetsTransferCompletesMsg));
        }
        // Saved before the show so a pause at any point can replay the latest status.
        packetTransferedBeforePause = packetTransferringStatus;
        progressDialog.show();
    }

    /**
     * Handles the version reply. Unless the wait was cancelled, it fills the version labels from
     * the MCUVersion, VCMVersion, BMSVersion and DongleVersion preferences, enables Upgrade, and
     * closes the wait dialog if the file list came first. A cancelled wait clears the list and
     * disables Upgrade instead. The status ends as NONE in both cases.
     */
    private void updateVersionDetails() {
        if (isExtractingStopped == false) {

            if (gotOneResponse) {
                fileExtractionProgressDialog.dismiss();
            }
            // Clearing selectedUpgradeFile after this keeps an earlier choice from carrying over
            // to the new list.
            gotOneResponse = true;

            // reset the selected path
            PrefManager.setStringDefaults("selectedUpgradeFile", null, CCDTDiagApp.getAppContext());

            String version = PrefManager.getStringDefault("MCUVersion", CCDTDiagApp.getAppContext());
            if (version.isEmpty() == false) {
                version = "\t" + getResources().getString(R.string.mcuSoftwareApp) + "\t:\t" + version;
                lblMcuApp.setText(version);
                lblMcuApp.setVisibility(View.VISIBLE);
            }

            version = PrefManager.getStringDefault("VCMVersion", CCDTDiagApp.getAppContext());
            if (version.isEmpty() == false) {
                version = "\t" + getResources().getString(R.string.vehicleSoftware) + "\t:\t" + version;
                lblVcm.setVisibility(View.VISIBLE);
                lblVcm.setText(version);
            }
            version = PrefManager.getStringDefault("BMSVersion", CCDTDiagApp.getAppContext());
            // The BMS line stays hidden for FLAGolf and CRU_LA whatever the stored value.
            if (AppConstant.CARTYPE.equals(AppConstant.FLAGolf) || AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
                lblBms.setVisibility(View.GONE);
            } else if (version.isEmpty() == false) {
                version = "\t" + getResources().getString(R.string.bmsSoftware) + "\t\t\t:\t" + version;
                lblBms.setVisibility(View.VISIBLE);
                lblBms.setText(version);
            }
            // show the version details in the UI if one of the ECUs have versions
            if ((PrefManager.getStringDefault("BMSVersion", CCDTDiagApp.getAppContext()).isEmpty() == false)
                    || (PrefManager.getStringDefault("VCMVersion", CCDTDiagApp.getAppContext()).isEmpty() == false)
                    || (PrefManager.getStringDefault("MCUVersion", CCDTDiagApp.getAppContext()).isEmpty() == false)) {

                // The dongle line and the subtitle appear only when at least one of the BMS, VCM
                // or MCU versions is known.
                if (PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext()).isEmpty() == false) {
                    version = PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext());
                    version = "\t" + getResources().getString(R.string.dongleSoftware) + "\t:\t" + version;
                    lblDongle.setText(version);
                    lblDongle.setVisibility(View.VISIBLE);
                }

                lblVersionSubTitle.setText("\t" + getResources().getString(R.string.versionDetails));
                lblVersionSubTitle.setVisibility(View.VISIBLE);

            }
            btn_Upgrade.setEnabled(true);
        } else {
            btn_Upgrade.setEnabled(false);
            radioBtnGroup.removeAllViews();
        }
        // Also set after a cancelled wait, so onClick accepts presses again.
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
    }

    /**
     * With an upgrade under way (status not NONE) the dialog gets the failed text and closes;
     * otherwise a list or version wait failed and both dialogs close. Either way Upgrade is
     * enabled and the status returns to NONE.
     */
    private void responseFailure() {
        if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE) {
            cleanUpgradeProgress();
        } else {
            if (fileExtractionProgressDialog != null && fileExtractionProgressDialog.isShowing()) {
                fileExtractionProgressDialog.dismiss();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            btn_Upgrade.setEnabled(true);
        }
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
    }

    /**
     * Rebuilds the progress text from stored preferences rather than from the broadcast, so a
     * resume shows the same text. A stored 40 with an empty genericStatus and retryStatus "\n
     * Retry In Progress - 2 / 5" gives "<upgradePercentage text>40%\n Retry In Progress - 2 / 5".
     */
    private void updateProgressPercentage() {
        Context context = CCDTDiagApp.getAppContext();
        // The dialog's buttons exist only after it has been shown once, so the button is hidden
        // only when it exists; hiding it means no cancel is offered while ECU progress is
        // reported.
        if (progressDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
        }
        int percentageValue = PrefManager.getIntDefault("progressPercentageValue", CCDTDiagApp.getAppContext());
       String message = PrefManager.getStringDefault("genericStatus", CCDTDiagApp.getAppContext())
               + PrefManager.getStringDefault("retryStatus", CCDTDiagApp.getAppContext());
       progressDialog.setMessage(context.getResources().getString(R.string.upgradePercentage) + percentageValue + "%"  + message);
       progressDialog.show();
    }

    /**
     * -1 and unknown values do nothing. UPGRADE_TERMINATED and the incompatible-version case close
     * the progress dialog and show the message found under "Download Image" with nackVal as text
     * as the key; only the terminated case appends errorCodeMsg.
     */
    private void updateNACKDetails() {
            switch (nackVal) {
                case -1:
                    break;
                case AppConstant.REQUESTED_VERSION_EXISTS:
                case AppConstant.HIGHER_VERSION_ALREADY_AVAILABLE:
                case AppConstant.DONGLE_HAS_IMAGE_COPY:
                    // 25 ends the upgrade. After 26 and 28 it goes on, in a state in which
                    // cancelAction still sends a cancel request.
                    AppConstant.upgradeStatus = nackVal == AppConstant.REQUESTED_VERSION_EXISTS ? AppConstant.UPGRADE_STATE.NONE : AppConstant.UPGRADE_STATE.RECEIVED_HEADER_RESPONSE;
                    // sameVersionAvailable also returns nackVal to -1 for these three cases.
                    sameVersionAvailable(nackVal);
                    break;
                case AppConstant.UPGRADE_TERMINATED: {
                    progressDialog.dismiss();
                    String nackMessage = AppUtility.SettingsKeyValue("Download Image", "" + nackVal);
                    String message = nackMessage + errorCodeMsg;
                    Dialog.createMessageDialog(getActivity(), message);
                    break;
                }
                case AppConstant.UPGRADE_TERMINATED_INCOMPATIBLE_VERSION: {
                    progressDialog.dismiss();
                    String nackMessage = AppUtility.SettingsKeyValue("Download Image", "" + nackVal);
                    Dialog.createMessageDialog(getActivity(), nackMessage);
                    break;
                }
            }
    }

    private void updateSnackBarMessage(String message) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT);
        // Setting 1000 overrides LENGTH_SHORT, so the snackbar shows for one second.
        snackbar.setDuration(1000);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grayDark));
        snackbar.show();
    }

    /**
     * Runs after the bridge part of a double-flash MCU update. The message is rewritten if the
     * dialog is showing; then, ten seconds later on the main thread, either the MCU file stored in
     * SELECTED_FILE_MCU_UPGRADE is started or, when none is stored, the upgrade is completed.
     */
    private void updateMCUAfterDelay(){
        try {
            if (progressDialog != null &&  progressDialog.isShowing()){
                progressDialog.setMessage("MCU Bridge update is complete. Proceeding with the MCU update...");
            }
        }
        catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - updateMCUAfterDelay - progress", CCDTDiagApp.getAppContext());
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Empty unless the user confirmed the double-flash warning in startUpdate; the
                // value is the chosen name without its extension.
                String selectedFile = PrefManager.getStringDefault("SELECTED_FILE_MCU_UPGRADE",CCDTDiagApp.getAppContext());
                if (!selectedFile.isEmpty()){
                    // Repeats the reset that startUpdate does before a run and advances
                    // Request_Major_Seq before the second start. startUpgrade finds "mcu" in the
                    // name and goes through OnMCUFileSelect, which works from the
                    // selectedUpgradeFile preference rather than from this name.
                    AppConstant.MCUFilecount = -1;
                    isMCUComponentFlashed = false;
                    AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                    AppConstant.ccdtPacket = new CCDTPackets();
                    AppConstant.packetnumber = 0;
                    PrefManager.setIntDefaults("progressPercentageValue", 0, CCDTDiagApp.getAppContext());
                    AppConstant.Request_Major_Seq ++;
                    // bridge MCU is updated, so resend the upgrade request
                    // for the selected MCU file
                    startUpgrade(selectedFile);
                }
                else // no upgrade file is selected then update finished
                {
                    // With no second file, the run ends like any other completion.
                    AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                    upgradeCompleted();
                }
            }
        }, 10000);
    }
    /**
     * Sends one write request for the service "VCM NV Memory Write" with request id 1, the stored
     * SessionID, an empty payload and empty strings, after marking ResponseFor as "Upgrade". It is
     * called only at the end of the MCU reset countdown.
     */
    private void sendNVMRequest(){
        ArrayList<Object> services = new ArrayList<Object>();
        ArrayList<Object> r_id = new ArrayList<Object>();
        r_id.add(1);
        services.add("VCM NV Memory Write");
        PrefManager.setStringDefaults("ResponseFor", "Upgrade", CCDTDiagApp.getAppContext());

        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.WRITE_REQUEST_COMMAND_ID, 1,
                PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, r_id.size(), services, r_id, new byte[0],
                "", "");
    }
    /**
     * Leaves the failed text in the reused dialog, restores its cancel button for the next run and
     * closes it; Upgrade becomes usable again.
     */
    private void cleanUpgradeProgress() {
        progressDialog.setMessage(getResources().getString(R.string.upgradeFailedMsg));
        btn_Upgrade.setEnabled(true);
        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        progressDialog.dismiss();
    }

    /**
     * For an image copy already on the dongle the dialog stays up with that message and no cancel
     * button; for an existing requested version a message dialog appears, the progress dialog
     * closes and Upgrade is enabled; any other value just shows the dialog again. nackVal goes
     * back to -1 in every case.
     */
    private void sameVersionAvailable(int nval) {
        if (nval == AppConstant.DONGLE_HAS_IMAGE_COPY) {
            if (progressDialog != null) {
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
                progressDialog.setMessage(getResources().getString(R.string.imageAlreadyExists));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else if (nval == AppConstant.REQUESTED_VERSION_EXISTS) {
            Dialog.createMessageDialog(getActivity(), getResources().getString(R.string.sameImageExists));
            if (progressDialog != null) {
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                progressDialog.dismiss();
            }

            btn_Upgrade.setEnabled(true);
        } else {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
        nackVal = -1;
    }

    /**
     * Removes the radio buttons and blanks the version texts; the labels keep their visibility and
     * only the subtitle is hidden. clickedItemIndex is not touched here; createRadioButton resets
     * it when a new list arrives.
     */
    private void clearAllUIComponents() {
        try {
            radioBtnGroup.removeAllViews();
            lblVcm.setText("");
            lblDongle.setText("");
            lblBms.setText("");
            lblMcuApp.setText("");
            lblVersionSubTitle.setVisibility(View.INVISIBLE);
        } catch (Exception excp) {
            FileWrite.Log(excp.getMessage() + FileWrite.limitStackTrace(excp.getStackTrace()), "Log File", "Subscribe", "Exception - clearAllUIComponents - UpgradeFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Walks the app's persisted URI permission grants and returns true at the first one for uri
     * that includes write access; with no grants it returns false.
     */
    private boolean checkStoragePermissions(Uri uri) {
        ContentResolver resolver = CCDTDiagApp.getAppContext().getContentResolver();
        List<UriPermission> uriPermissionsList = resolver.getPersistedUriPermissions();
        for (int j = 0; j < uriPermissionsList.size(); j++) {
            if (uriPermissionsList.get(j).getUri() == uri
                    && uriPermissionsList.get(j).isWritePermission()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Starts a fresh list: clears the screen, resets both result flags, shows a wait dialog, sets
     * GET_VERSION_DETAILS, sends the version subscribe request and starts LoadUpgradeFiles. The
     * two results come back separately, VersionsID to updateVersionDetails and the list to
     * processFiles.
     */
    private void actionOnFileListClick() {
        clearAllUIComponents();
        AppConstant.versonCheckPopUpShowed = false;
        isExtractingStopped = gotOneResponse = false;
        // A new wait dialog is built for each press, so its Cancel handler always belongs to the
        // current wait.
        fileExtractionProgressDialog = new ProgressDialog(getActivity());
        fileExtractionProgressDialog.setCancelable(false);
        fileExtractionProgressDialog.setMessage(getResources().getString(R.string.wait));
        // Cancel only marks the wait as stopped; the requests already sent still finish, and their
        // handlers then clear the screen.
        fileExtractionProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            isExtractingStopped = true;
            clearAllUIComponents();
        });
        fileExtractionProgressDialog.show();
        // GET_VERSION_DETAILS keeps both buttons usable in onClick and makes a resume replay run
        // updateVersionDetails.
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS;
        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "VersionsID", 0);
        AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
        // For BAS_GL the file load starts two seconds after the version request; the return keeps
        // the load from running a second time.
        if (AppConstant.CARTYPE.equals(AppConstant.BAS_GL)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new LoadUpgradeFiles(UpgradeFragment.this).execute();
                }
            }, 2000);
            return;
        }
        new LoadUpgradeFiles(UpgradeFragment.this).execute();
    }

    @Override
    public void onClick(View view) {
        // Both buttons are ignored, with a toast, in every upgrade state other than NONE and
        // GET_VERSION_DETAILS.
        if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE && AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS) {
            AppUtility.showToastAtCenter(R.string.ecuUpgradeProgressMsg, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        int id = view.getId();
        if (id == R.id.btn_fileDownload) {
            isClicked = true;
            AppConstant.isAPBEnabled = false;
            // Without VCM status the car type must be chosen by hand before the list can be
            // loaded.
            if (AppConstant.VCM_STATUS_ON) {
                actionOnFileListClick();
            } else {
                selectCarTypeAsVcmNotFound();
            }
        } else if (id == R.id.btn_Upgrade) {
            // For these four car types a file whose label contains "BMS" is not started here: a
            // BMS version request goes out and the BMSVersion broadcast decides.
            if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs) ||
                    AppConstant.CARTYPE.equals(AppConstant.Tabasco) ||
                    AppConstant.CARTYPE.equals(AppConstant.BAS_GL) ||
                    AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
                // without a selected file startUpdate shows the no-file message
                String fileName = clickedItemIndex == -1 ? ""
                        : ((RadioButton) radioBtnGroup.getChildAt(clickedItemIndex)).getText().toString();
                // The wait text stays until the BMSVersion handler dismisses the dialog.
                if (fileName.contains("BMS")) {
                    progressDialog.setMessage(getResources().getString(R.string.wait));
                    progressDialog.show();
                    RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "BMSVersion", 0);
                    AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                } else {
                    startUpdate();
                }
            } else {
                startUpdate();
            }
        }
    }

    /**
     * Clears the per-run status lines, the MCU double-flash markers, the MCU file count, the
     * packet builder and the stored percentage, then turns the checked label into a file name,
     * unzips it into selectedUpgradeFile and chooses warnings by file kind before checkEnggFile.
     * An exception is logged and the upgrade does not start.
     */
    private void startUpdate() {
        try {
            // generic fail status to empty before upgrade
            PrefManager.setStringDefaults("genericStatus", "", CCDTDiagApp.getAppContext());
            // retry status to empty before upgrade
            PrefManager.setStringDefaults("retryStatus", "", CCDTDiagApp.getAppContext());

            PrefManager.setStringDefaults("MCU_UPGRADE", "BRIDGE_UPDATE_STOP", CCDTDiagApp.getAppContext());
            PrefManager.setStringDefaults("SELECTED_FILE_MCU_UPGRADE", "", CCDTDiagApp.getAppContext());
            PrefManager.setBooleanDefaults("SELECTED_FILE_MCU_UPGRADE_IS_ENGG", false, CCDTDiagApp.getAppContext());
            String mcuVersion = PrefManager.getStringDefault("MCUVersion", CCDTDiagApp.getAppContext());

            // Only compareVersionFromUpgradeFileForDF uses this version, so "0.0.0" stands in when
            // none is stored.
            if (mcuVersion == null) { // no MCU app version known
                mcuVersion = "0.0.0";
            }

            // updateMCUAfterDelay repeats this same reset before the second start of a
            // double-flash update.
            AppConstant.MCUFilecount = -1;
            isMCUComponentFlashed = false;
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
            AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
            AppConstant.ccdtPacket = new CCDTPackets();
            AppConstant.packetnumber = 0;
            PrefManager.setIntDefaults("progressPercentageValue", 0, CCDTDiagApp.getAppContext());
            String fileName;

            if (clickedItemIndex == -1) {

                AppUtility.showToastAtCenter(R.string.noFileSelected, "", Toast.LENGTH_SHORT, Gravity.CENTER);

            } else {
                boolean isEnggFile = false;
                fileName = ((RadioButton) radioBtnGroup.getChildAt(clickedItemIndex)).getText().toString();

                // The label text is rewritten into the name to open: the dongle tag becomes
                // "Ccdt"; an engineering tag is removed and the file is read through StorageUtil;
                // otherwise the vehicle tag becomes "_" and the file is unzipped from
                // /bin/download/.
                if (fileName.contains(AppConstant.DongleUpdate_Tag)) {
                    fileName = fileName.replace(AppConstant.DongleUpdate_Tag, "Ccdt");

                }
                if (fileName.contains(AppConstant.EnggFile_Tag)) {
                    fileName = fileName.replace(AppConstant.EnggFile_Tag, "");
                    String unzipped = StorageUtil.unzipFromUriAndRetFileName(fileName);
                    PrefManager.setStringDefaults("selectedUpgradeFile", unzipped, CCDTDiagApp.getAppContext());
                    isEnggFile = true;
                } else {
                    fileName = fileName.replace(AppConstant.vehicleTag, "_");
                    String unzipped = FileWrite.unzipAndReturnFileName("/bin/download/", "/bin/download/" + fileName);
                    PrefManager.setStringDefaults("selectedUpgradeFile", unzipped, CCDTDiagApp.getAppContext());
                }
                // A null stored name means the unzip gave no file; the run stops with a toast
                // before any request is sent.
                if (PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext()) == null) {
                    AppUtility.showToastAtCenter(R.string.UpgradeEnggFileNotfound, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    return;
                }
                if (fileName.isEmpty() == false) {

                    // The extension is cut from the rewritten label, so "ABC_MCU_1.2.zip" gives
                    // "ABC_MCU_1.2"; this shorter name is what reaches startUpgrade and
                    // SELECTED_FILE_MCU_UPGRADE.
                    fileName = fileName.substring(0, fileName.lastIndexOf("."));

                    // To remove [FLA] from version String
                    if (AppConstant.CARTYPE.equals("FLA") && fileName.contains("[FLA]")) {
                        fileName = fileName.replace("[FLA]", "");
                    }

                    // If MCU file is selected as upgrade file then show the MCU update warning popup
                    String finalFileName = fileName;
                    boolean finalIsEnggFile = isEnggFile;
                    // For FLA MCU files, when compareVersionFromUpgradeFileForDF returns true the
                    // double-flash warning is shown; its OK stores BRIDGE_UPDATE_START and the
                    // file so updateMCUAfterDelay can send the file after the bridge step, and its
                    // Cancel clears those keys. Otherwise the FLA MCU warning comes first.
                    if (AppConstant.CARTYPE.equals("FLA") && fileName.contains("MCU")) {
                        if (AppUtility.compareVersionFromUpgradeFileForDF(fileName, mcuVersion)) {
                            new CCDTAlertDialog(requireActivity()).builder()
                                    .setTitle(getResources().getString(R.string.warning))
                                    .setMessage(getResources().getString(R.string.mcuUpgradeWarningDoubleFlash))
                                    .setNegativeBtnText(getResources().getString(R.string.cancel))
                                    .setPositiveBtnBackground(R.color.red)
                                    .setPositiveBtnText(getResources().getString(R.string.ok))
                                    .isCancellable(false)
                                    .setTitlebgcolor(R.color.red)
                                    .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                                    .OnPositiveClicked(v -> {
                                        // BRIDGE_UPDATE_START also switches
                                        // updatePacketsTransferStatus to its generic packet text.
                                        PrefManager.setStringDefaults("MCU_UPGRADE", "BRIDGE_UPDATE_START", CCDTDiagApp.getAppContext());
                                        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                                        PrefManager.setStringDefaults("SELECTED_FILE_MCU_UPGRADE", finalFileName, CCDTDiagApp.getAppContext());
                                        PrefManager.setBooleanDefaults("SELECTED_FILE_MCU_UPGRADE_IS_ENGG", finalIsEnggFile, CCDTDiagApp.getAppContext());
                                        checkEnggFile(finalFileName, finalIsEnggFile);
                                    }).OnNegativeClicked(v -> {
                                        PrefManager.setStringDefaults("MCU_UPGRADE", "BRIDGE_UPDATE_STOP", CCDTDiagApp.getAppContext());
                                        PrefManager.setStringDefaults("SELECTED_FILE_MCU_UPGRADE", "", CCDTDiagApp.getAppContext());
                                        PrefManager.setBooleanDefaults("SELECTED_FILE_MCU_UPGRADE_IS_ENGG", false, CCDTDiagApp.getAppContext());
                                    }).build();
                        } else {
                            doMCUUpgradeForFLA(fileName, isEnggFile);
                        }
                    } else if (fileName.contains("MCU")) {
                        // Other car types get the same double-flash choice, but without it they go
                        // straight to checkEnggFile.
                        if (AppUtility.compareVersionFromUpgradeFileForDF(fileName, mcuVersion)) {
                            new CCDTAlertDialog(requireActivity()).builder()
                                    .setTitle(getResources().getString(R.string.warning))
                                    .setMessage(getResources().getString(R.string.mcuUpgradeWarningDoubleFlash))
                                    .setNegativeBtnText(getResources().getString(R.string.cancel))
                                    .setPositiveBtnBackground(R.color.red)
                                    .setPositiveBtnText(getResources().getString(R.string.ok))
                                    .isCancellable(false)
                                    .setTitlebgcolor(R.color.red)
                                    .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                                    .OnPositiveClicked(v -> {
                                        PrefManager.setStringDefaults("MCU_UPGRADE", "BRIDGE_UPDATE_START", CCDTDiagApp.getAppContext());
                                        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                                        PrefManager.setStringDefaults("SELECTED_FILE_MCU_UPGRADE", finalFileName, CCDTDiagApp.getAppContext());
                                        PrefManager.setBooleanDefaults("SELECTED_FILE_MCU_UPGRADE_IS_ENGG", finalIsEnggFile, CCDTDiagApp.getAppContext());
                                        checkEnggFile(finalFileName, finalIsEnggFile);
                                    }).OnNegativeClicked(v -> {
                                        PrefManager.setStringDefaults("MCU_UPGRADE", "BRIDGE_UPDATE_STOP", CCDTDiagApp.getAppContext());
                                        PrefManager.setStringDefaults("SELECTED_FILE_MCU_UPGRADE", "", CCDTDiagApp.getAppContext());
                                        PrefManager.setBooleanDefaults("SELECTED_FILE_MCU_UPGRADE_IS_ENGG", false, CCDTDiagApp.getAppContext());
                                    }).build();
                        } else {
                            AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                            checkEnggFile(fileName, isEnggFile);
                        }
                    } else {
                        // Non-MCU files skip every warning except the engineering-file one.
                        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                        checkEnggFile(fileName, isEnggFile);
                    }
                }
            }
        } catch (Exception excep) {
            FileWrite.Log(excep.getMessage() + FileWrite.limitStackTrace(excep.getStackTrace()), "Log File", "Subscribe", "Exception - btn_Upgrade - UpgradeFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Extra confirmation for FLA MCU files that need no double flash; OK continues to
     * checkEnggFile, and Cancel leaves nothing started.
     */
    private void doMCUUpgradeForFLA(String fileName, boolean isEnggFile) {
        new CCDTAlertDialog(getActivity()).builder()
                .setTitle(getResources().getString(R.string.warning))
                .setMessage(getResources().getString(R.string.mcuUpgradeWarning))
                .setNegativeBtnText(getResources().getString(R.string.cancel))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(getResources().getString(R.string.ok))
                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked(v -> {
                    //Engg file
                    checkEnggFile(fileName, isEnggFile);
                }).OnNegativeClicked(v -> {
                    //Do nothing
                }).build();
    }

    /**
     * The cancel is marked REQUESTED before the request goes out, so the keep-going button in
     * cancelAction does not reset it; the parameters are set on the shared RequestParams and then
     * sent by sendRequestToService.
     */
    private void sendCancelReq() {
        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.REQUESTED;
        RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.UPGRADE_CANCEL_COMMAND_ID, "", 0);
        AppUtility.sendRequestToService(getContext());
    }

    /**
     * Engineering files need a yes on an extra warning before the upgrade starts; other files
     * start at once.
     */
    private void checkEnggFile(String fileName, boolean isEnggFile) {
        if (isEnggFile) {
            new CCDTAlertDialog(getActivity()).builder()
                    .setTitle(getResources().getString(R.string.warning))
                    .setMessage(getResources().getString(R.string.enggFileSelectedWarning))
                    .setNegativeBtnText(getResources().getString(R.string.no))
                    .setPositiveBtnBackground(R.color.red)
                    .setPositiveBtnText(getResources().getString(R.string.yes))
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.red)
                    .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                    .OnPositiveClicked(v -> {
                        startUpgrade(fileName);

                    }).OnNegativeClicked(v -> {
                        //Do Nothing
                    }).build();
        } else {
            startUpgrade(fileName);
        }
    }

    /**
     * Shows the progress dialog, wires its cancel button, resets Response_Minor_Seq and sends the
     * start request; names that contain "mcu" in any case go through OnMCUFileSelect first. A null
     * name does nothing.
     */
    private void startUpgrade(String fileName) {
        if (fileName != null) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.ecuUpgradeProgressMsg));
            progressDialog.show();
            // The button exists only once the dialog has been shown, so the show comes first.
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Preventing multiple clicks, using threshold of half a second
                if (SystemClock.elapsedRealtime() - mPrevClickTime < 500) {
                    // A second tap 300 ms after an accepted one returns here, so only one
                    // confirmation opens.
                    return;
                }
                mPrevClickTime = SystemClock.elapsedRealtime();
                cancelAction();
            });

            AppConstant.Response_Minor_Seq = 0;

            if (AppUtility.containsIgnoreCase(fileName, "mcu")) // an MCU file is chosen
            {
                // The extensionless name is kept under SELECTED_FILE_MCU_SW_VERSION.
                PrefManager.setStringDefaults("SELECTED_FILE_MCU_SW_VERSION", fileName, CCDTDiagApp.getAppContext());
                OnMCUFileSelect();
            } else {
                RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.UPGRADE_START_COMMAND_ID, "", 0);
                AppUtility.sendRequestToService(getContext());
            }
        }
    }
    /**
     * Rebuilds AppConstant.mcuSelectedFiles from the unzipped file in /bin/download/ with
     * C13Parser.DeFragment unless the name contains ".mcu", in which case the list stays empty,
     * then sends the start request. If splitting throws, the dialog closes with its button
     * restored, a toast appears and no request is sent.
     */
    private void OnMCUFileSelect() {
        try {
            // Cleared first so a ".mcu" file does not carry parts over from an earlier run.
            if (AppConstant.mcuSelectedFiles.size() > 0) {
                AppConstant.mcuSelectedFiles.clear();
            }
            String bootingFileName = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
            if (!bootingFileName.contains(".mcu")) {
                AppConstant.mcuSelectedFiles = C13Parser.DeFragment("/bin/download/" + bootingFileName);
            }
            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.UPGRADE_START_COMMAND_ID, "", 0);
            AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
        } catch (Exception e) {
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            AppUtility.showToastAtCenter(R.string.defragmentIssue, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - OnMCUFileSelect - UpgradeFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Confirmation opened from the progress dialog's button. Confirming sends a cancel only in
     * NONE, INITIATED, RECEIVED_HEADER_RESPONSE or DOWNLOAD_IMAGE_STATUS; in any other state the
     * dialog returns without its button and a toast says the upgrade has already started.
     * Declining resets the cancel flag unless a cancel is already pending, and shows the dialog
     * again.
     */
    private void cancelAction() {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getResources().getString(R.string.upgradeCancelTitle));
        builder.setMessage(getResources().getString(R.string.upgradeCancelConfirmation));
        builder.setNegativeButton(getResources().getString(R.string.upgradeCancel), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            // cancel is only sent while the upgrade has not gone past the image download stage
            if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.NONE
                    || AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.INITIATED
                    || AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.RECEIVED_HEADER_RESPONSE
                    || AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.DOWNLOAD_IMAGE_STATUS) {
                sendCancelReq();
            } else {
                // resume the upgrade progress
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
                progressDialog.show();
                AppUtility.showToastAtCenter(R.string.upgradeAlreadyStarted, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.upgradeCancelNot), (dialogInterface, i) -> {
            if (!AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.REQUESTED)) {
                AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
            }
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            progressDialog.show();
        });
        // Stored so onPause can close it.
        cancelAlertDialog = builder.show();
    }

    /**
     * Makes one white radio button per name, with its id equal to its list index. For a detached
     * dongle the list is first cut to the first name containing "dongle", so ["a", "dongle_x",
     * "b"] becomes ["dongle_x"]; with no match the full list stays. The cut changes the caller's
     * list itself.
     */
    private void createRadioButton(List<String> fileNames) {
        try {
            // for a detached dongle show only the dongle file
            if (PrefManager.getBooleanDefault("isDetachedDongle", CCDTDiagApp.getAppContext())) {
                for (String file : fileNames) {
                    if (file.contains("dongle")) {
                        // The break right after changing the list is needed, because the for-each
                        // iterator would throw on its next step.
                        fileNames.clear();
                        fileNames.add(file);
                        break;
                    }
                }
            }
            // Reset so no index from an older list can point at a new button.
            clickedItemIndex = -1;
            RadioButton[] rb = new RadioButton[fileNames.size()];
            radioBtnGroup.setOrientation(RadioGroup.VERTICAL);
            for (int i = 0; i < fileNames.size(); i++) {
                rb[i] = new RadioButton(getContext());
                rb[i].setTextColor(requireContext().getResources().getColor(R.color.white));
                rb[i].setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.white)));
                rb[i].setHighlightColor(getResources().getColor(R.color.white));
                rb[i].setText(fileNames.get(i));
                rb[i].setTextSize(14);
                rb[i].setId(i);
                radioBtnGroup.addView(rb[i]);
            }
            radioBtnGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
                clickedItemIndex = checkedId;
                // checkedId works as an index into rb because each button's id was set to its
                // position.
                rb[checkedId].setChecked(true);
            });
        } catch (Exception except) {
            FileWrite.Log(except.getMessage() + FileWrite.limitStackTrace(except.getStackTrace()), "Log File", "Subscribe", "Exception - createRadioButton - UpgradeFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Non-cancellable picker of nine car types, used when no VCM status is known. Each tap sets
     * AppConstant.CARTYPE at once; OK loads the file list for that type and re-enables left
     * scrolling when SubHome allows it.
     */
    public void selectCarTypeAsVcmNotFound() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog_Alert);
            alertDialog.setTitle(getResources().getString(R.string.selectCarType));
            String[] car_list = new String[9];

            car_list[0] = "LG Gen1 Lithium";
            car_list[1] = "AC-FLA";
            car_list[2] = "Vanguard Golf Full Vcm";
            car_list[3] = "LG Gen2 Lithium";
            car_list[4] = "Vanguard Lithium Consumer";
            car_list[5] = "Utility Lithium";
            car_list[6] = "CRU -Lead Acid";
            car_list[7] = "Vanguard Golf Vcm Lite";
            car_list[8] = "CRU-Lithium";
            // Item 0 starts checked, but a preset check fires no callback, so the OK handler sets
            // LionGolf itself when the position is 0 or none.
            alertDialog.setSingleChoiceItems(car_list, 0, (dialog, which) -> {
                switch (which) {
                    case 0:
                        AppConstant.CARTYPE = AppConstant.LionGolf;
                        break;
                    case 1:
                        AppConstant.CARTYPE = AppConstant.FLAGolf;
                        break;
                    case 2:
                        AppConstant.CARTYPE = AppConstant.Tabasco;
                        break;
                    case 3:
                        AppConstant.CARTYPE = AppConstant.LionGolfN2;
                        break;
                    case 4:
                        // Picking this entry also clears isConsumerPreMy26.
                        AppConstant.isConsumerPreMy26 = false;
                        AppConstant.CARTYPE = AppConstant.Consumer_Briggs;
                        break;
                    case 5:
                        AppConstant.CARTYPE = AppConstant.LiUtil7000Wh;
                        break;
                    case 6:
                        AppConstant.CARTYPE = AppConstant.CRU_LA;
                        break;
                    case 7:
                        AppConstant.CARTYPE = AppConstant.BAS_GL;
                        break;
                    case 8:
                        AppConstant.CARTYPE = AppConstant.CRU_Li;
                        break;
                }
            });
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), (dialog, whichButton) -> {
                try {
                    dialog.dismiss();
                    ListView lw = ((AlertDialog) dialog).getListView();
                    int checkedItem = lw.getCheckedItemPosition();

                    if (checkedItem == ListView.INVALID_POSITION) {
                        AppConstant.CARTYPE = AppConstant.LionGolf;
                    } else {
                        if (checkedItem == 0) {
                            AppConstant.CARTYPE = AppConstant.LionGolf;
                        }
                    }
                    new LoadUpgradeFiles(UpgradeFragment.this).execute();
                    // check if left-scroll disabled from any other page
                    if (((SubHome) requireActivity()).checkForClickableOfButtons() == false) {
                        ((SubHome) requireActivity()).leftScrollEnable();
                    }
                } catch (Exception ex) {
                    FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - selectCarTypeAsVcmNotFound(1) - UpgradeFragment", CCDTDiagApp.getAppContext());
                }
            });

            AlertDialog dialog = alertDialog.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            // The button background is set on show because the dialog's buttons exist only from
            // then on.
            dialog.setOnShowListener(dialog2 -> {
                Button posbutton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                posbutton.setBackground(getResources().getDrawable(R.drawable.alert_button));
            });
            dialog.show();

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - selectCarTypeAsVcmNotFound - UpgradeFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * When isMCUComponentFlashed is set, a 15-step countdown runs on the main thread first: the
     * first step runs at once and the next ones a second apart, showing "1 sec", "2 secs" up to
     * "15 secs"; about 15 seconds in, the dialog closes, Request_Major_Seq advances, the NVM write
     * is sent and the flag is cleared before the completion dialog. Otherwise the completion
     * dialog is shown at once.
     */
    private void showUpdateCompleteAlertDialog(Activity mContext, String title, String message, int icon, boolean isECUDongle) {
        try {
            if (isMCUComponentFlashed) {

                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
                progressDialog.setMessage("MCU RESET IN PROGRESS");
                progressDialog.show();

               final Handler handler = new Handler(Looper.getMainLooper());
               handler.post(new Runnable() {

                    // A field of the Runnable, so the count survives from one post to the next.
                    int i = 1;

                    public void run() {
                        if (i <= 15) {
                            if (i <= 1) {
                                progressDialog.setMessage("MCU Reset In Progress" + " - "+ i +" sec");
                            } else {
                                progressDialog.setMessage("MCU Reset In Progress" + " - "+ i +" secs");
                            }
                            handler.postDelayed(this, 1000);
                            i++;
                        } else {
                            progressDialog.dismiss();
                            AppConstant.Request_Major_Seq++;
                            sendNVMRequest();
                            isMCUComponentFlashed = false;
                            showUpdateCompleteAlertDialogMCUCheck(mContext, title,message, icon, isECUDongle);
                            // Nothing is still queued at this point; the call only makes sure the
                            // countdown is stopped.
                            handler.removeCallbacks(this);
                        }
                    }
               });
            } else {
                showUpdateCompleteAlertDialogMCUCheck(mContext, title,message, icon, isECUDongle);
            }
        } catch (Exception excep) {
            FileWrite.Log(excep.getMessage() + FileWrite.limitStackTrace(excep.getStackTrace()), "Log File", "Subscribe", "Exception - showUpdateCompleteAlertDialog - UpgradeFragment", CCDTDiagApp.getAppContext());
        }
    }
    /**
     * Builds the completion dialog only when none exists yet. For a dongle upgrade OK restarts the
     * app: MainActivity is started with a cleared task, the current activity finishes and the
     * process exits. For other upgrades OK advances Request_Major_Seq, sets GET_VERSION_DETAILS
     * and presses the file-list button so the new versions and list are loaded.
     */
    private void showUpdateCompleteAlertDialogMCUCheck(Activity mContext, String title, String message, int icon, boolean isECUDongle) {
        try {
            if (upgradeCompleteDialog == null) {
                upgradeCompleteDialog = new CCDTAlertDialog(getActivity());
                upgradeCompleteDialog.builder()
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeBtnText("")
                        .setPositiveBtnBackground(R.color.colorAccent)
                        .setPositiveBtnText("Ok")
                        .isCancellable(false)
                        .setTitlebgcolor(R.color.colorAccent)
                        .setTitleIcon(icon, CCDTAlertDialog.Icon.Visible)
                        .OnPositiveClicked(v -> {
                            upgradeCompleteDialog = null;
                            if (isECUDongle) {
                                Intent intent = new Intent(mContext, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                                mContext.finish();
                                // Runtime.exit(0) ends the whole process right after the new
                                // activity is requested.
                                Runtime.getRuntime().exit(0);
                            } else {
                                AppConstant.Request_Major_Seq++;
                                // Set before the press because onClick ignores presses in every
                                // other state except NONE.
                                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS;
                                btn_fileDownload.callOnClick();
                            }
                        }).OnNegativeClicked(v -> {
                        }).build();
            }
        } catch (Exception excep) {
            FileWrite.Log(excep.getMessage() + FileWrite.limitStackTrace(excep.getStackTrace()), "Log File", "Subscribe", "Exception - showUpdateCompleteAlertDialog - UpgradeFragment", CCDTDiagApp.getAppContext());
        }
    }
}
