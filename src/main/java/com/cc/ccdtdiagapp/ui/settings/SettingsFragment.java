/*
 * Shows one settings panel, picked by the "title" argument, for units, time zone and folder
 * choice, high speed unlock, car time, finalize, BMS configuration or DU reset. User actions build
 * parallel name and value lists that createWriteRequest hands to the app's intent service, or send
 * subscribe and other requests for fresh data. Replies come back as local broadcasts to
 * mSettingsMessageReceiver, which is registered in onResume and unregistered in onPause, and which
 * updates views or shows a snackbar. Views are bound in onCreateView through initView before
 * onResume sends any request. selectedSpeed carries the speed code choice from the spinner to the
 * reply parser and to the unlock write.
 */
package com.cc.ccdtdiagapp.ui.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.ContainerFragment;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.ui.upgrade.LoadUpgradeFiles;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.DST;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.TimeUtility;
import com.google.android.material.snackbar.Snackbar;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class SettingsFragment extends Fragment {
    /**
     * Request code that createBrowseDialog passes to startActivityForResult and that
     * onActivityResult matches; both sides must use this same constant for the picked folder to be
     * stored.
     */
    public static final int ENGG_FOLDER_TREE = 44;
    /**
     * 0 when no speed code is chosen, otherwise 20 or 25 as set by the speed code spinner.
     * updateSpeedConfiguration reads it to pick which lock status and retry count to show, and
     * onClickValidate reads it to pick the unlock parameter name.
     */
    private int selectedSpeed = 0;
    /**
     * Chooses the panel in initView and the subscribe request in onResume; it falls back to the
     * first entry of AppConstant.settingsTitles when the fragment has no arguments.
     */
    private String title;
    /**
     * View fields are bound only by the initView branch for the current title, so fields that
     * belong to other panels stay null; code run for one panel must not touch another panel's
     * views.
     */
    private EditText dateCode, serialCode;
    private EditText unlockHighSpeed;
    private CoordinatorLayout coordinatorLayout;
    private EditText vehicleTime;
    private EditText vehicleType;
    private TextView carTimeText;
    private TextView speedStatusTxt,
            codeRetryTxt,
            unlockTxt;
    private TextView txtHighSpeedEnabled,
            txtHighSpeedRetry;
    private TextView txtMaximumSpeedAllowed,
            txtMinimumSpeedAllowed;
    private Spinner lockHighSpeedSpinner, speedCodeSpinner;
    private Spinner spinnerTimeZone;
    private RadioButton radioId1, radioId2, radioId3, radioId4;
    private TextView selectedPath;
    private Button selectFolder, manageFolder;
    private LinearLayout ccdtSettings, finalizeSettings, highSpeedEnable, carTime, configureBMSLayout, passCodeResetLayout;
    private LinearLayout speedCodeLayout;
    /**
     * Each action carries its payload in the "responseBytes" extra, except PASS_CODE_RESET, which
     * uses "action_res". The receiver only hears broadcasts between onResume and onPause, and it
     * ends every delivery by calling leftScrollEnable on the host activity.
     */
    private final BroadcastReceiver mSettingsMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // An intent without an action makes requireNonNull throw; the catch below logs it
                // and leftScrollEnable still runs.
                switch (Objects.requireNonNull(intent.getAction())) {

                    case "LOAD_CAR_TIME_CONFIG": {
                        String response = intent.getStringExtra("responseBytes");
                        loadCarTimeConfigurationResponse(response);
                        break;
                    }

                    case "LOAD_SPEED_CONFIG": {
                        String response = intent.getStringExtra("responseBytes");
                        updateSpeedConfiguration(response);
                        break;
                    }

                    case "CODE_VALIDATION": {
                        // A missing extra defaults to 0, which checkCodeValidation turns into the
                        // generic something-wrong message.
                        int responseData = intent.getIntExtra("responseBytes", 0);
                        checkCodeValidation(responseData);
                        break;
                    }

                    case "FINALIZE_VALIDATION": {
                        boolean responseData = intent.getBooleanExtra("responseBytes", false);
                        // Here a true extra is reported as a failed write and false as success,
                        // the reverse of the BMS case below, so the sender's meaning for this flag
                        // must stay in step with this branch.
                        if (responseData) {
                            updateSnackBarMessage("Write Not Successful");
                        } else {
                            updateSnackBarMessage("Write Successful");
                            // The panel is replaced with ContainerFragment only on success, half a
                            // second after the snackbar is shown; requireActivity inside the
                            // delayed runnable throws if the fragment has been detached by then.
                            new Handler().postDelayed(() -> ((SubHome) requireActivity()).loadFragment(new ContainerFragment(), "Settings", R.id.centerinside), 500);
                        }
                        break;
                    }

                    case "BMS Auto Config": {
                        boolean responseData = intent.getBooleanExtra("responseBytes", false);
                        if (responseData) {
                            updateSnackBarMessage("Write Successful");
                        } else {
                            updateSnackBarMessage("Write Not Successful");
                        }
                        break;
                    }

                    case "PASS_CODE_RESET": {
                        boolean responseData = intent.getBooleanExtra("action_res", false);
                        if (responseData) {
                            updateSnackBarMessage("Reset Successful");
                        } else {
                            updateSnackBarMessage("Reset Not Successful");
                        }
                        break;
                    }

                    case "ResponseFailure": {
                        // leftScrollEnable is called here only when checkForClickableOfButtons
                        // returns false, but the call after the switch runs in either case.
                        if (((SubHome) getActivity()).checkForClickableOfButtons()) {
                            // nothing to do here
                        } else {
                            ((SubHome) getActivity()).leftScrollEnable();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                        "Exception - mSettingsMessageReceiver" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
            }
            ((SubHome) requireActivity()).leftScrollEnable();
        }
    };

    /**
     * Inflates the layout, hides every panel and then lets initView reveal and bind just the one
     * that matches the title.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        coordinatorLayout = view.findViewById(R.id.settingsFragment);
        ccdtSettings = view.findViewById(R.id.chargelayout);
        highSpeedEnable = view.findViewById(R.id.speedConfigurationLayout);
        carTime = view.findViewById(R.id.carTimeLayout);
        finalizeSettings = view.findViewById(R.id.finalizelayout);
        configureBMSLayout = view.findViewById(R.id.configureBMSLayout);
        passCodeResetLayout = view.findViewById(R.id.passCodeResetLayout);
        // Must come before initView, because initView only makes its own panel visible and relies
        // on the others being hidden already.
        hideAllLayOuts();

        Bundle mBundle = getArguments();
        if (mBundle != null) {
            title = mBundle.getString("title");
        } else {
            title = AppConstant.settingsTitles[0];
        }

        // If arguments exist but hold no "title" key, title is null and requireNonNull throws
        // here, before any panel is bound.
        initView(view, Objects.requireNonNull(title));

        return view;
    }

    /**
     * Registering on each resume pairs with the unregister in onPause, so the receiver is never
     * left registered twice. The Car Time and High Speed Enable panels then send a subscribe
     * request so their data is reloaded each time the fragment comes back; other titles send
     * nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOAD_CAR_TIME_CONFIG");
        intentFilter.addAction("LOAD_SPEED_CONFIG");
        intentFilter.addAction("CODE_VALIDATION");
        intentFilter.addAction("FINALIZE_VALIDATION");
        intentFilter.addAction("BMS Auto Config");
        intentFilter.addAction("PASS_CODE_RESET");
        intentFilter.addAction("ResponseFailure");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mSettingsMessageReceiver, intentFilter);

        switch (Objects.requireNonNull(title)) {
            case "Car Time":
                // The request holder is loaded with the subscribe command and the parameter group
                // name, and then sendRequestToService dispatches it.
                RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "CarTime", 0);
                AppUtility.sendRequestToService(getContext());
                break;
            case "High Speed Enable":
                RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "SpeedConfigID", 0);
                AppUtility.sendRequestToService(getContext());
                break;
            default:
                break;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the same receiver instance that onResume registered, so broadcasts arriving
        // while paused are not handled by this fragment.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mSettingsMessageReceiver);
        CCDTDiagApp.hideKeyboard(getActivity());
    }

    /**
     * Hides all six panel containers; initView then shows at most one of them.
     */
    private void hideAllLayOuts() {
        ccdtSettings.setVisibility(View.GONE);
        highSpeedEnable.setVisibility(View.GONE);
        carTime.setVisibility(View.GONE);
        finalizeSettings.setVisibility(View.GONE);
        configureBMSLayout.setVisibility(View.GONE);
        passCodeResetLayout.setVisibility(View.GONE);
    }

    /**
     * Inflate the respective layout as per the current page title
     *
     * @param view  View on which layouts are inflated
     * @param title current page title
     */
    private void initView(View view, String title) {
        // The whole switch is inside one try, so an exception part way through a branch is logged
        // and leaves that panel only partly bound. A title matching no case leaves every panel
        // hidden and no views bound.
        try {
            switch (title) {
                case "CCDT Settings":
                    ccdtSettings.setVisibility(View.VISIBLE);
                    Button btnSave = view.findViewById(R.id.btnSaveChargeTime);
                    LinearLayout lay = view.findViewById(R.id.timeZoneLayout);
                    // For the FLAGolf car type the time zone row and its save button are hidden;
                    // the save listener is still attached below but cannot be tapped.
                    if (AppConstant.CARTYPE.equals(AppConstant.FLAGolf)) {
                        lay.setVisibility(View.GONE);
                        btnSave.setVisibility(View.GONE);
                    } else {
                        lay.setVisibility(View.VISIBLE);
                        btnSave.setVisibility(View.VISIBLE);
                    }

                    spinnerTimeZone = view.findViewById(R.id.spinnerTimeZone);
                    radioId1 = view.findViewById(R.id.radia_id1);
                    radioId2 = view.findViewById(R.id.radia_id2);
                    radioId3 = view.findViewById(R.id.speedradia_id1);
                    radioId4 = view.findViewById(R.id.speedradia_id2);
                    // The two temperature radio buttons get their unit labels in code rather than
                    // from the layout.
                    radioId1.setText("\u00b0C");
                    radioId2.setText("\u00b0F");
                    Button btnApply = view.findViewById(R.id.btnApply);
                    selectedPath = view.findViewById(R.id.manage_folder_path);
                    selectFolder = view.findViewById(R.id.select_folder_btn);

                    // selectedPath must already be bound at this point, because setPathName writes
                    // the stored folder path into it.
                    setPathName();

                    selectFolder.setOnClickListener(v -> createBrowseDialog(getActivity()));
                    manageFolder = view.findViewById(R.id.manage_folder_btn);
                    manageFolder.setOnClickListener(v -> manageEnggFolder());

                    // The spinner and all four radio buttons are bound above before these calls
                    // fill them from stored preferences.
                    loadTimeZone(spinnerTimeZone);
                    loadRadioButtonValues(radioId1, radioId2, radioId3, radioId4);
                    btnApply.setOnClickListener(v -> applyUnits(radioId1, radioId2, radioId3, radioId4));//apply button onclick
                    btnSave.setOnClickListener(v -> setTimeZone(spinnerTimeZone)); //save button onclick
                    ((SubHome) requireActivity()).leftScrollEnable();
                    break;
                case "High Speed Enable":
                    highSpeedEnable.setVisibility(View.VISIBLE);
                    // Cleared on each entry to this panel so a speed chosen in an earlier visit
                    // does not steer the parsing of new replies.
                    selectedSpeed = 0;
                    speedCodeLayout = view.findViewById(R.id.speedCodeLayout);
                    // Stays hidden until the speed code spinner selects position 1 or 2.
                    speedCodeLayout.setVisibility(View.GONE);
                    txtMinimumSpeedAllowed = view.findViewById(R.id.txtMinimumSpeedAllowed);
                    txtMaximumSpeedAllowed = view.findViewById(R.id.txtMaximumSpeedAllowed);
                    lockHighSpeedSpinner = view.findViewById(R.id.unlockHighSpeedSpin);
                    speedCodeSpinner = view.findViewById(R.id.speedCodeSpinner);
                    unlockHighSpeed = view.findViewById(R.id.unlockHighSpeed);
                    Button btnSaveSpeedConfig = view.findViewById(R.id.btnSaveSpeedConfigurations);
                    txtHighSpeedEnabled = view.findViewById(R.id.txtHighSpeedEnabled);
                    txtHighSpeedRetry = view.findViewById(R.id.txtHighSpeedRetry);
                    speedStatusTxt = view.findViewById(R.id.lblHighSpeedEnabled);
                    codeRetryTxt = view.findViewById(R.id.lblHighSpeedRetry);
                    unlockTxt = view.findViewById(R.id.lblUnlockHighSpeed);

                    btnSaveSpeedConfig.setOnClickListener((v) -> {
                        onClickValidate(unlockHighSpeed.getText().toString().trim());
                    });
                    // The default list is speedCodeSpinner_str; when isLSVVariant is false it is
                    // swapped for the 20MPH list before the adapter is attached.
                    ArrayAdapter<String> adapterSpeedCode = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, AppConstant.speedCodeSpinner_str);
                    if (!AppConstant.isLSVVariant) {
                        adapterSpeedCode = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, AppConstant.speedCodeSpinner_str_20MPH);
                    }
                    adapterSpeedCode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Setting an adapter makes the Spinner report its initial selection, position
                    // 0, to the listener set next, which keeps selectedSpeed at 0 and the code
                    // layout hidden.
                    speedCodeSpinner.setAdapter(adapterSpeedCode);
                    setOnItemClickListenerSpeedCode(speedCodeSpinner);

                    //Set the Adapter and Items to LockHighSpeed Spinner.
                    ArrayAdapter<String> adapter1 = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, AppConstant.lockHighSpeed_str);
                    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    lockHighSpeedSpinner.setAdapter(adapter1);
                    // Attaches both the selection listener and the touch listener that together
                    // drive the disable confirmation flow.
                    setOnItemClickListener(lockHighSpeedSpinner);
                    break;
                case "Car Time":
                    carTime.setVisibility(View.VISIBLE);
                    carTimeText = view.findViewById(R.id.lblVehicleTime);
                    vehicleTime = view.findViewById(R.id.VehicleTime);
                    Button btnSaveCarTime = view.findViewById(R.id.btnSaveCarTime);
                    // Each tap inflates a fresh date and time picker and a new dialog, so no
                    // picker state carries over between taps.
                    vehicleTime.setOnClickListener((v) -> {
                        View eView = View.inflate(getActivity(), R.layout.date_time_picker, null);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
                        AlertDialog alertDialog = dialog.create();
                        onClickVehicleTime(vehicleTime, alertDialog, eView);
                    });
                    btnSaveCarTime.setOnClickListener((v) -> onClickSaveCarTime(vehicleTime));
                    break;
                case "Finalize Settings":
                    finalizeSettings.setVisibility(View.VISIBLE);
                    vehicleType = view.findViewById(R.id.Vehicletype);
                    dateCode = view.findViewById(R.id.datecode);
                    serialCode = view.findViewById(R.id.serialcode);
                    Button btnFinalize = view.findViewById(R.id.btnFinalize);
                    // Fields are checked in order vehicle type, date code, serial code; the first
                    // one that fails gets an error and focus, the rest are not checked, and the
                    // builder is then dropped unused.
                    btnFinalize.setOnClickListener(view1 -> {
                        //Prepare alert window
                        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
                        if (!isVehicleTypeValid()) {
                            return;
                        }

                        if (!isDateCodeValid()) {
                            return;
                        }

                        if (!isSerialCodeValid()) {
                            return;
                        }
                        onClickFinalize(dialog, vehicleType.getText().toString().trim(), dateCode.getText().toString().trim(),
                                serialCode.getText().toString().trim());
                    });
                    // Auto-advance applies only to the first two fields; the serial code is last,
                    // so it has no watcher.
                    setTextChangeListener(vehicleType);
                    setTextChangeListener(dateCode);
                    ((SubHome) requireActivity()).leftScrollEnable();
                    break;
                case "BMS Configuration":
                    configureBMSLayout.setVisibility(View.VISIBLE);
                    ((SubHome) requireActivity()).leftScrollEnable();
                    Button btnConfigBMS = view.findViewById(R.id.configureBms);
                    btnConfigBMS.setOnClickListener(view1 -> {
                        //Prepare alert window
                        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
                        // A new builder is created on each tap, so titles and buttons set by
                        // onClickConfigureBMS do not pile up across taps.
                        onClickConfigureBMS(dialog);
                    });
                    break;
                case "DU Reset":
                    passCodeResetLayout.setVisibility(View.VISIBLE);
                    ((SubHome) requireActivity()).leftScrollEnable();
                    Button btnResetCode = view.findViewById(R.id.passCodeResetBtn);
                    btnResetCode.setOnClickListener(view1 -> {
                        //Prepare alert window
                        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
                        onClickResetCode(dialog);
                    });
                    break;
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - initView" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * One watcher type serves both fields and tells them apart by view id, so any other field
     * would fall into the date code branch. For example, typing the second character of the
     * vehicle type moves focus to the date code, and the fourth digit of the date code moves it to
     * the serial code. The check runs on every change, so deleting back to that length also moves
     * focus.
     */
    private void setTextChangeListener(EditText mEditText) {
        mEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(mEditText.getId()==vehicleType.getId()){
                    if (vehicleType.getText().toString().length() == 2) {
                        dateCode.requestFocus();
                    }
                }else{
                    if (dateCode.getText().toString().length() == 4) {
                        serialCode.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * Only the trimmed length is checked here; onClickFinalize upper-cases and reverses whatever
     * two characters were typed.
     */
    private boolean isVehicleTypeValid() {
        if (vehicleType.getText().toString().trim().length() != 2) {
            vehicleType.setError("Enter Two Alphabets!");
            requestFocus(vehicleType);
            return false;
        }
        return true;
    }

    private boolean isDateCodeValid() {
        // A four-character code that is not a number passes here but makes Long.parseLong throw in
        // onClickFinalize, where it is logged and no confirmation dialog appears.
        if (dateCode.getText().toString().trim().length() != 4) {
            dateCode.setError("Enter Four Digits!");
            requestFocus(dateCode);
            return false;
        }
        return true;
    }

    private boolean isSerialCodeValid() {
        if (serialCode.getText().toString().trim().length() != 6) {
            serialCode.setError("Enter Six Digits!");
            requestFocus(serialCode);
            return false;
        }
        return true;
    }

    /**
     * The soft keyboard is forced visible only when the view actually accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /*
     * setting Onclick listener on change of high speed lock status
     * */
    private void setOnItemClickListener(Spinner highSpeedLockstatus) {
        // Position 1 is the disabled state. Choosing it while the status text reads "Enabled"
        // opens the confirmation dialog, and choosing position 0 while the status reads "Disabled"
        // snaps the spinner back to 1, so the spinner cannot show enabled when the ECU reports
        // disabled. Programmatic setSelection calls from updateSpeedConfiguration also arrive
        // here, which is why that method sets the status text before moving the spinner.
        highSpeedLockstatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                //Lock status - DISABLED
                if (i == 1) {
                    try {
                        if (!txtHighSpeedEnabled.getText().toString().isEmpty()) {
                            if (txtHighSpeedEnabled.getText().toString().equals("Enabled")) {
                                //Prepare alert window
                                AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
                                doOnclickHighSpeedSpinner(dialog);
                            }
                        }
                    } catch (Exception e) {
                        FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                                "Exception", CCDTDiagApp.getAppContext());
                    }
                } else {
                    if (i == 0) {
                        if (!txtHighSpeedEnabled.getText().toString().isEmpty()) {
                            if (txtHighSpeedEnabled.getText().toString().equals("Disabled"))
                                highSpeedLockstatus.setSelection(1);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // On finger-up, if the current item is "Disable", the spinner is moved back to position 0
        // before the dropdown opens, so picking "Disable" again counts as a change and fires
        // onItemSelected. Returning false lets the Spinner still handle the touch and open its
        // dropdown.
        highSpeedLockstatus.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) { // Handles when user selects "Disable" from drop down options
                int selectedItemPosition = highSpeedLockstatus.getSelectedItemPosition();
                if (selectedItemPosition != AdapterView.INVALID_POSITION) {
                    if (highSpeedLockstatus.getItemAtPosition(selectedItemPosition).toString().equals("Disable")) {
                        lockHighSpeedSpinner.setSelection(0);
                    }
                }
            }
            return false;
        });
    }

    /*
     * setting Onclick listener of speed code selection
     * */
    private void setOnItemClickListenerSpeedCode(Spinner speedCodeSPinner) {
        // Positions 1 and 2 map to 20 and 25 MPH; any other position clears selectedSpeed and
        // hides the code layout. For example, position 2 sets selectedSpeed to 25 and relabels the
        // rows "25MPH Speed Status", "25MPH Code retries" and "Unlock 25MPH".
        speedCodeSPinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 1 || i == 2) {
                    // Re-subscribes to the speed configuration so the status and retry rows can be
                    // refilled for the newly chosen speed when the reply arrives.
                    RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "SpeedConfigID", 0);
                    AppUtility.sendRequestToService(getContext());
                    speedCodeLayout.setVisibility(View.VISIBLE);
                    if (i == 2) {  // selected speed is 25MPH
                        selectedSpeed = 25;
                        setTextChangeBasedOnSpeed(25);
                    } else {        // selected speed is 20MPH
                        selectedSpeed = 20;
                        setTextChangeBasedOnSpeed(20);
                    }

                } else {
                    selectedSpeed = 0;
                    speedCodeLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /*
     *  setting speed status
     * */
    private void setTextChangeBasedOnSpeed(int speed) {
        // Only 20 and 25 change the labels; any other value leaves the layout and texts as they
        // were.
        switch (speed) {
            case 20:
            case 25:
                speedCodeLayout.setVisibility(View.VISIBLE);
                speedStatusTxt.setText(speed + "MPH Speed Status");
                codeRetryTxt.setText(speed + "MPH Code retries");
                unlockTxt.setText("Unlock " + speed + "MPH");
                break;
        }
    }


    /**
     * Update the speed configuration values at runtime when response received for the High Speed layout related request
     *
     * @param response Response from ECU
     */
    private void updateSpeedConfiguration(String response) {
        // The reply must hold six values in this order: minimum speed, maximum speed, 20MPH lock
        // status, 20MPH retries, 25MPH lock status and 25MPH retries. All six are read before any
        // view is touched, so a shorter reply throws, is logged and changes nothing. A null or
        // empty parameter vector is skipped silently.
        try {
            Vector responseParams = AppUtility.getParametersValues(response);

            if (responseParams != null && responseParams.size() > 0) {
                String CAN_MINIMUM_SPEED = responseParams.get(0).toString();
                String CAN_MAXIMUM_SPEED_LIMIT = responseParams.get(1).toString();
                String CAN_IS_20MPH_LOCK_ENABLED = responseParams.get(2).toString();
                String CAN_20MPH_PASSWORD_RETRIES = responseParams.get(3).toString();
                String CAN_IS_25MPH_LOCK_ENABLED = responseParams.get(4).toString();
                String CAN_25MPH_PASSWORD_RETRIES = responseParams.get(5).toString();

                SharedPreferences.Editor prefEditor = PrefManager.getCarSpecificSharedPreManager().edit();

                //Display the Labels and values to corresponding Views.
                txtMinimumSpeedAllowed.setText(CAN_MINIMUM_SPEED);
                txtMaximumSpeedAllowed.setText(CAN_MAXIMUM_SPEED_LIMIT);

                // The decimal comma becomes a dot, and then everything from the first whitespace
                // onward is cut. For example, "12,5 mph" becomes "12.5 mph" and is stored as
                // "12.5" under CAR_MIN_SPEED in the car-specific preferences.
                if (CAN_MINIMUM_SPEED.contains(",")) {
                    CAN_MINIMUM_SPEED = CAN_MINIMUM_SPEED.replaceAll(",", ".");
                }
                if (CAN_MAXIMUM_SPEED_LIMIT.contains(",")) {
                    CAN_MAXIMUM_SPEED_LIMIT = CAN_MAXIMUM_SPEED_LIMIT.replaceAll(",", ".");
                }

                CAN_MINIMUM_SPEED = CAN_MINIMUM_SPEED.replaceAll("\\s.*", "");
                CAN_MAXIMUM_SPEED_LIMIT = CAN_MAXIMUM_SPEED_LIMIT.replaceAll("\\s.*", "");

                //Store these values in shared preferences
                prefEditor.putString("CAR_MIN_SPEED", CAN_MINIMUM_SPEED);
                prefEditor.putString("CAR_MAX_SPEED", CAN_MAXIMUM_SPEED_LIMIT);
                prefEditor.apply();

                // With no speed code chosen, selectedSpeed is 0 and the status and retry texts
                // keep their earlier values.
                if (selectedSpeed == 20) {
                    txtHighSpeedEnabled.setText(CAN_IS_20MPH_LOCK_ENABLED);
                    txtHighSpeedRetry.setText(CAN_20MPH_PASSWORD_RETRIES);
                } else if (selectedSpeed == 25) {
                    txtHighSpeedEnabled.setText(CAN_IS_25MPH_LOCK_ENABLED);
                    txtHighSpeedRetry.setText(CAN_25MPH_PASSWORD_RETRIES);
                }

                //Select the High Speed Lock Status value of the chosen speed code
                String lockStatus = selectedSpeed == 25 ? CAN_IS_25MPH_LOCK_ENABLED : CAN_IS_20MPH_LOCK_ENABLED;
                if (lockStatus.equals("Enabled")) {
                    lockHighSpeedSpinner.setSelection(0);
                } else if (lockStatus.equals("Disabled")) {
                    lockHighSpeedSpinner.setSelection(1);
                }

            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - updateSpeedConfiguration" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Display snack bar based on the success, fail response
     *
     * @param message Message to display
     */
    private void updateSnackBarMessage(String message) {
        // The snackbar is anchored to the coordinator layout bound in onCreateView; requireContext
        // throws if this runs after the fragment is detached.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grayDark));

        snackbar.show();
    }

    /**
     * Update car time at UI
     *
     * @param time formatted time
     */

    private void updateCarTime(String time) {
        // carTimeText is bound only on the Car Time panel, but the receiver handles car time
        // replies whatever panel is shown, so a null view is skipped.
        if (carTimeText != null) {
            carTimeText.setText(time);
        }
    }


    /**
     * Set the time zone when user change time zone in dropdown
     *
     * @param spinnerTimeZone User selected time zone
     */
    private void setTimeZone(Spinner spinnerTimeZone) {
        // The spinner holds display names, but the preference stores the IANA id from
        // DST.getIANAZoneName; loadTimeZone maps it back with getZoneNameByIANA to reselect the
        // same entry. An empty spinner has no selected item, so toString would throw here, and
        // this method has no try.
        String zone = spinnerTimeZone.getSelectedItem().toString();
        SharedPreferences.Editor prefEditor = PrefManager.getCarSpecificSharedPreManager().edit();
        prefEditor.putString("AppTimeZone", DST.getIANAZoneName(zone));
        prefEditor.apply();
        updateSnackBarMessage("Time Zone Updated Successfully.");
    }

    /**
     * Load time zone options, display the time zone which is present in shared preference.
     *
     * @param spinnerTimeZone time zone spinner
     */
    private void loadTimeZone(Spinner spinnerTimeZone) {
        try {
            // Each element is turned into a string with Objects.toString(o, null), so a null
            // element stays null instead of becoming the text "null". The adapter is set only when
            // the list is not empty.
            List<?> myoriginaltimezoneList = AppUtility.getDefaultsArrList("DSTtimezonelist", CCDTDiagApp.getAppContext());
            List<String> timezoneLst = new ArrayList<>(myoriginaltimezoneList.size());
            for (Object o : myoriginaltimezoneList) timezoneLst.add(Objects.toString(o, null));
            if (timezoneLst.size() > 0) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, timezoneLst);
                spinnerTimeZone.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            String set_Default_timeZone;
            String timeZoneToDisplay;
            SharedPreferences prefs = PrefManager.getCarSpecificSharedPreManager();
            // The stored IANA id defaults to "UTC" when unset. If its display name is not in the
            // list, the UTC display entry is chosen instead; if that entry is missing too, indexOf
            // gives -1.
            timeZoneToDisplay = DST.getZoneNameByIANA(prefs.getString("AppTimeZone", "UTC"));


            if (timezoneLst.contains(timeZoneToDisplay)) {
                int spinnerPosition = timezoneLst.indexOf(timeZoneToDisplay);
                spinnerTimeZone.setSelection(spinnerPosition);
            } else {
                set_Default_timeZone = "(UTC) Coordinated Universal Time";
                int spinnerPosition = timezoneLst.indexOf(set_Default_timeZone);
                spinnerTimeZone.setSelection(spinnerPosition);
            }
        } catch (Exception e) {
            Log.e("CCDT :", "LoadTimeZone ex ---> " + e);
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - loadTimeZone" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
        }

    }

    /**
     * @param celsius      check if celsius selected
     * @param fahrenheit   check if fahrenheight selected
     * @param kilometers   check if kilometers selected
     * @param miles        check if miles selected
     */
    private void loadRadioButtonValues(RadioButton celsius, RadioButton fahrenheit, RadioButton kilometers, RadioButton miles) {
        // Temperature falls back to Celsius when empty, and any stored value other than "Deg C"
        // (case-insensitive) selects Fahrenheit. Distance falls back to miles when empty, and any
        // value other than "Km" selects miles, so the two empty defaults are not metric for both.
        // A null from either getter throws on isEmpty and is caught and logged.
        try {
            String temp;
            String distance;

            PrefManager prefManager = PrefManager.getPrefManager (CCDTDiagApp.getAppContext ());
            temp = prefManager.getTempUnit();
            distance = prefManager.getDistanceUnit();

            if (!temp.isEmpty()) {
                if (temp.equalsIgnoreCase("Deg C")) {
                    celsius.setChecked(true);
                } else {
                    fahrenheit.setChecked(true);
                }
            } else {
                celsius.setChecked(true);
            }

            if (!distance.isEmpty()) {
                if (distance.equalsIgnoreCase("Km")) {
                    kilometers.setChecked(true);
                } else {
                    miles.setChecked(true);
                }
            } else {
                miles.setChecked(true);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - loadRadioButtonValues" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * @param celsius      check if celsius selected
     * @param fahrenheit   check if fahrenheight selected
     * @param kilometers   check if kilometers selected
     * @param miles        check if miles selected
     *
     */
    private void applyUnits(RadioButton celsius, RadioButton fahrenheit, RadioButton kilometers, RadioButton miles) {
        // The saved strings "Deg C", "Deg F", "Km" and "Miles" are the ones loadRadioButtonValues
        // compares against, so both places must change together. A pair with neither button
        // checked leaves that unit as stored, and the snackbar is shown in all cases.
        PrefManager prefManager = PrefManager.getPrefManager(CCDTDiagApp.getAppContext());
        try {
            if (celsius.isChecked()) {
                prefManager.saveTempUnit("Deg C");

            } else if (fahrenheit.isChecked())
                prefManager.saveTempUnit("Deg F");
            if (kilometers.isChecked()) {
                prefManager.saveDistanceUnit( "Km");
            } else if (miles.isChecked())
                prefManager.saveDistanceUnit( "Miles");
            updateSnackBarMessage("settings applied");
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - applyUnits" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
        }
    }


    /**
     * @param vehicleTimeText      get the vehicle time
     * @param alertDialog   check user interaction on this alert
     * @param eView         view of date, time picker
     *
     */
    private void onClickVehicleTime(EditText vehicleTimeText, AlertDialog alertDialog, View eView) {
        // The field is cleared before the picker shows, so closing the dialog without pressing set
        // leaves it empty and a later save does nothing. setMaxDate stops the picker from offering
        // days after the current one.
        try {
            vehicleTimeText.setText("");
            DatePicker datePicker = eView.findViewById(R.id.date_picker);
            datePicker.setMaxDate(System.currentTimeMillis());
            View button = eView.findViewById(R.id.date_time_set);
            button.setOnClickListener(v -> {
                TimePicker timePicker = eView.findViewById(R.id.time_picker);

                // The calendar is built without seconds, so the seconds read back below are 0 and
                // the field always ends in ":00".
                Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute());
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int min = calendar.get(Calendar.MINUTE);
                int sec = calendar.get(Calendar.SECOND);

                String hrStr, minStr, secStr;
                // Hour, minute and second are zero-padded to two digits, but month and day are
                // not. For example, the fourth month, day 9, at 7:05 gives "Y:4:9:07:05:00" for
                // year Y, with the month shifted from the picker's 0-based value to 1-based.
                hrStr = (hour < 10) ? "0" + hour : String.valueOf(hour);
                minStr = (min < 10) ? "0" + min : String.valueOf(min);
                secStr = (sec < 10) ? "0" + sec : String.valueOf(sec);

                String dString = datePicker.getYear() + ":" + (datePicker.getMonth() + 1) + ":" + datePicker.getDayOfMonth() + ":" + hrStr + ":" + minStr + ":" + secStr;
                vehicleTimeText.setText(dString);
                alertDialog.dismiss();

            });
            alertDialog.setView(eView);
            alertDialog.show();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - onClickVehicleTime" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * @param vehicleTimeText      get the vehicle time
     *
     */
    private void onClickSaveCarTime(EditText vehicleTimeText) {
        // An empty field makes this a no-op. Otherwise the text is converted from the stored zone
        // (default "UTC") to UTC, split into a day count and the milliseconds of the day, and
        // written as "CarTime". If parsing fails, the inner catch logs it and the write still goes
        // out with whatever values were set by then, 0 when the first parse failed.
        try {
            final long[] days = {0};
            long millisCalculated = 0;
            String date = vehicleTimeText.getText().toString().trim();
            if (!date.isEmpty()) {
                String utc_dateAndTime;
                //updating car time based on timezone
                String curr_time_zone = PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC");
                utc_dateAndTime = TimeUtility.SelectedZoneDateandTimeToUTCTime(date, curr_time_zone, "UTC");
                ArrayList<Object> m_Val = new ArrayList<>();
                try {
                    // The converted string must match this pattern, fractional milliseconds
                    // included, or parse throws into the inner catch.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat currentTimeFormat = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss.SSS");
                    Date date1 = currentTimeFormat.parse(utc_dateAndTime);
                    // Milliseconds of the day come from seconds, minutes and hours only, and the
                    // parsed millisecond field is ignored. For example, 13:20:05 gives 5,000 +
                    // 1,200,000 + 46,800,000 = 48,005,000, which is well inside int range since
                    // the maximum is 23 hours, about 82.8 million.
                    millisCalculated = Objects.requireNonNull(date1).getSeconds() * 1000 + date1.getMinutes() * 60 * 1000 + date1.getHours() * 60 * 60 * 1000;
                    Calendar startCal = new GregorianCalendar();
                    Calendar endCal = new GregorianCalendar();
                    // Both dates are parsed in the device's default zone, so the day count from
                    // the fixed reference date to the converted time is not shifted by that zone.
                    startCal.setTime(Objects.requireNonNull(new SimpleDateFormat("ddMMyyyy").parse("01011984")));
                    endCal.setTime(Objects.requireNonNull(currentTimeFormat.parse(utc_dateAndTime)));
                    days[0] = TimeUtility.daysBetween(startCal.getTime(), endCal.getTime());
                    Log.i("Time", "" + days[0] + millisCalculated);
                } catch (Exception e) {
                    FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                            "Exception - onClickSaveCarTime(1)" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
                }
                ArrayList<Object> m_Name = new ArrayList<>();
                // The two lists are parallel: name index i labels value index i, so the order
                // here, days then milliseconds, is the pairing the write request uses.
                m_Val.add(days[0]);
                m_Name.add("Vehicle Time Days");
                m_Val.add(millisCalculated);
                m_Name.add("Vehicle Time ms");
                vehicleTimeText.setText("");
                createWriteRequest(m_Val, m_Name, "CarTime");
                // The success snackbar is shown as soon as the request is dispatched, not when any
                // reply arrives.
                updateSnackBarMessage("Write Successful");
            }

        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - onClickSaveCarTime" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * @param alertDialog      alert dialog to get user interaction
     * @param vType            vehicle type
     * @param vDate            vehicle date
     * @param serialCode       serial code
     * */
    private void onClickFinalize(AlertDialog.Builder alertDialog,String vType,String vDate,String serialCode) {
        // Numbers are parsed before the dialog is built, so a bad date or serial code throws, is
        // logged, and no dialog appears. The vehicle type is upper-cased and then reversed, so
        // "ab" becomes "BA". Parsing to long drops leading zeros, so "0123" is sent as 123.
        try {
            CCDTDiagApp.hideKeyboard(getActivity());
            String reversedType = StringUtils.reverse(vType.toUpperCase());
            long vdate = Long.parseLong(vDate);
            long vSerialCode = Long.parseLong(serialCode);
            alertDialog.setTitle(getResources().getString(R.string.warning));
            alertDialog.setMessage(getResources().getString(R.string.finalize_vehicle_serial_no) + getResources().getString(R.string.check_serial_no));

            //Button Cancel Onclick Listener
            alertDialog.setNegativeButton("CANCEL", null);

            //Button set onclick listener
            alertDialog.setPositiveButton("CONFIRM", (dialog, which) -> {
                // Confirming writes nothing unless the parameter table has a "FinalizeSettings"
                // entry. When it does, four pairs are written, ending with a Finalize value of 3.
                if (AppConstant.hmParameterID.containsKey("FinalizeSettings")) {
                    ArrayList<Object> m_Vals = new ArrayList<>();
                    ArrayList<Object> m_Names = new ArrayList<>();
                    m_Vals.add(reversedType);
                    m_Names.add("Vehicle Type");
                    m_Vals.add(vdate);
                    m_Names.add("Vehicle Serial Number DateCode");
                    m_Vals.add(vSerialCode);
                    m_Names.add("Vehicle Serial Number Serialized");
                    m_Vals.add(3);
                    m_Names.add("Finalize");

                    createWriteRequest(m_Vals, m_Names, "FinalizeSettings");
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - onClickFinalize" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Asks for confirmation and then writes 1 to "BMS Auto Config", but only if the parameter
     * table has that key. The same string is used as the response tag and as the broadcast action
     * the receiver listens for.
     */
    private void onClickConfigureBMS(AlertDialog.Builder alertDialog) {
        try {
            CCDTDiagApp.hideKeyboard(getActivity());
            alertDialog.setTitle(getResources().getString(R.string.init_bms_config));
            //Button Cancel Onclick Listener
            alertDialog.setNegativeButton("No", null);
            //Button set onclick listener
            alertDialog.setPositiveButton("Yes", (dialog, which) -> {
                if (AppConstant.hmParameterID.containsKey("BMS Auto Config")) {
                    ArrayList<Object> m_Vals = new ArrayList<>();
                    ArrayList<Object> m_Names = new ArrayList<>();
                    m_Vals.add(1);
                    m_Names.add("BMS Auto Config");
                    createWriteRequest(m_Vals, m_Names, "BMS Auto Config");
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - onClickConfigureBMS" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Instead of a write list, this starts an other-request command with null name and value lists
     * and an empty payload, after setting the same "ResponseFor" tag and reading the same
     * "SessionID" value that createWriteRequest uses.
     */
    private void onClickResetCode(AlertDialog.Builder alertDialog) {
        try {
            CCDTDiagApp.hideKeyboard(getActivity());
            alertDialog.setTitle(getResources().getString(R.string.init_reset_code));
            //Button Cancel Onclick Listener
            alertDialog.setNegativeButton("No", null);
            //Button set onclick listener
            alertDialog.setPositiveButton("Yes", (dialog, which) -> {
                PrefManager.setStringDefaults("ResponseFor", "Reset Pass Code", CCDTDiagApp.getAppContext());
                int sessionVal = PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext());
                CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.OTHER_REQUEST_COMMAND_ID, 1, sessionVal, 1, 0, 1, null, null, new byte[0], "Subscribe", "Other Request");
            });
            alertDialog.show();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - onClickConfigureBMS" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * @param alertDialog      alert dialog to get user interaction
     * */
    private void doOnclickHighSpeedSpinner(AlertDialog.Builder alertDialog) {
        // The dialog cannot be dismissed by tapping outside it, so the spinner is left in a known
        // state: Cancel moves it back to position 0, and Ok writes the disable request.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getResources().getString(R.string.unlock_high_speed_warn));
        alertDialog.setNegativeButton("Cancel", (dialog, which) -> lockHighSpeedSpinner.setSelection(0));
        alertDialog.setPositiveButton("Ok", (dialog, which) -> {
            try {
                ArrayList<Object> m_Val = new ArrayList<>();
                ArrayList<Object> m_Name = new ArrayList<>();
                if(m_Name.size() > 0){
                    m_Name.clear();
                }
                // Two pairs are written: "Disable High Speed" and "VCM NV Memory Write", both set
                // to 1.
                m_Val.add(1);
                m_Val.add(1);
                m_Name.add("Disable High Speed");
                m_Name.add("VCM NV Memory Write");

                //send request to ecu
                try {
                    createWriteRequest(m_Val, m_Name, "HighSpeedDisable");
                    // Shown right after dispatch; only an exception thrown while starting the
                    // request reaches the toast below.
                    updateSnackBarMessage("High Speed Disabled");
                } catch (Exception ex) {
                    Log.e("CCDT:", "Write Not Successful --->" + ex);
                    Toast.makeText(CCDTDiagApp.getAppContext(), " Write Not successful  ", Toast.LENGTH_SHORT).show();
                    FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe",
                            "Exception - doOnclickHighSpeedSpinner(1)" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
                }
                dialog.cancel();
            } catch (Exception e) {
                FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                        "Exception - doOnclickHighSpeedSpinner(2)" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
            }
        });
        alertDialog.show();
    }

    /**
     * @param password      password to enable
     * */
    private void onClickValidate(String password) {
        // An empty code shows a toast and stops. A code that passes NumberValidation is parsed as
        // a BigInteger, so codes longer than a long still parse. For selectedSpeed 20 the first
        // name is "Unlock High Speed", and for 25 it is "Unlock LSV", followed by "VCM NV Memory
        // Write" paired with the value 1.
        CCDTDiagApp.hideKeyboard(getActivity());
        if (password.matches("")) {
            AppUtility.showToastAtCenter(R.string.valid_high_speed_alert, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        if (AppUtility.NumberValidation(password)) {
            try {
                BigInteger speedCodiId = new BigInteger(password);
                ArrayList<Object> m_Val = new ArrayList<>();
                ArrayList<Object> m_Name = new ArrayList<>();
                m_Val.add(speedCodiId);

                m_Val.add(1);

                if (selectedSpeed == 20) {
                    m_Name.add("Unlock High Speed");
                } else if (selectedSpeed == 25) {
                    m_Name.add("Unlock LSV");
                }
                m_Name.add("VCM NV Memory Write");
                try {

                    createWriteRequest(m_Val, m_Name, "HighSpeedEnable");
                    // The code field is cleared only when the request was dispatched without
                    // throwing, so a failed dispatch keeps the typed code.
                    unlockHighSpeed.getText().clear();
                } catch (Exception ex) {
                    Log.e("CCDT :: ", "Exception 4--->" + ex);
                    Toast.makeText(CCDTDiagApp.getAppContext(), " Write Not successful  ", Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException nfe) {
                AppUtility.showToastAtCenter(R.string.valid_number_alert, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        } else {
            AppUtility.showToastAtCenter(R.string.high_speed_not_a_number, "", Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    /**
     * @param m_Val      message value
     * @param m_Name      message name
     * @param responseFor  request the response is expected for
     * */
    private void createWriteRequest(ArrayList<Object> m_Val, ArrayList<Object> m_Name, String responseFor) {
        // The tag is stored under "ResponseFor" before the service starts, and the session id
        // comes from "SessionID". The count passed is the size of the value list, so callers must
        // keep the name and value lists the same length and in matching order.
        PrefManager.setStringDefaults("ResponseFor", responseFor, CCDTDiagApp.getAppContext());
        int sessionVal = PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext());
        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.WRITE_REQUEST_COMMAND_ID, 1, sessionVal, 0, 0, m_Val.size(), m_Name, m_Val, new byte[0], "Subscribe", "Write Request");
    }

    /**
     *
     * @param response      Response message from ECU
     * */
    private void loadCarTimeConfigurationResponse(String response) {
        // A null reply is ignored. The first two values are the day count and the milliseconds of
        // the day, the reverse of what onClickSaveCarTime writes. After the decimal comma is
        // swapped for a dot they are turned into a UTC date string, which is converted into the
        // stored zone unless that preference is an empty string. Because the default is "UTC", an
        // unset zone still goes through a UTC to UTC conversion.
        String CAN_VEHICLE_TIME_DAYS, CAN_VEHICLE_TIME_MILLI_SECONDS;

        //Get the message as comma seperated values in a array
        if (response != null) {
            try {
                Vector responseParams = AppUtility.getParametersValues(response);
                if (responseParams != null && responseParams.size() > 0) {
                    CAN_VEHICLE_TIME_DAYS = responseParams.get(0).toString();
                    CAN_VEHICLE_TIME_MILLI_SECONDS = responseParams.get(1).toString();

                    if (CAN_VEHICLE_TIME_DAYS.contains(","))
                        CAN_VEHICLE_TIME_DAYS = CAN_VEHICLE_TIME_DAYS.replaceAll(",", ".");
                    if (CAN_VEHICLE_TIME_MILLI_SECONDS.contains(","))
                        CAN_VEHICLE_TIME_MILLI_SECONDS = CAN_VEHICLE_TIME_MILLI_SECONDS.replaceAll(",", ".");

                    String cartime;
                    cartime =TimeUtility.setDateandTimeSH(CAN_VEHICLE_TIME_DAYS, CAN_VEHICLE_TIME_MILLI_SECONDS);

                    String curr_time_zone = PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC");

                    if (!curr_time_zone.matches("")) {
                        //If a time zone is set then convert the UTC time to it.
                        String timeToDisplay = TimeUtility.SelectedZoneDateandTimeToUTCTime(cartime, "UTC", curr_time_zone);
                        updateCarTime(timeToDisplay);
                    } else {
                        updateCarTime(cartime);
                    }
                }
            } catch (Exception ex) {
                FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe",
                        "Exception", CCDTDiagApp.getAppContext());
            }
        }
    }


    /**
     * @param codeValidationRes check the response to update the code status
     * */
    private void checkCodeValidation(int codeValidationRes) {
        // Codes 1, 3 and 4 map to validated, rejected and locked messages; any other value,
        // including the 0 default from a missing extra, shows the generic something-wrong message.
        String validationMsg;
        switch (codeValidationRes) {
            case 1:
                validationMsg = getResources().getString(R.string.high_speed_validated);
                break;
            case 3:
                validationMsg = getResources().getString(R.string.high_speed_rejected);
                break;
            case 4:
                validationMsg = getResources().getString(R.string.high_speed_locked);
                break;
            default:
                validationMsg = getResources().getString(R.string.something_wrong);
                break;
        }
        updateSnackBarMessage(validationMsg);
    }

    /**
     *
     * @param activity      activity used to show the dialog
     * */
    private void createBrowseDialog(Activity activity) {
        // A non-cancellable dialog. Its positive button opens the system folder picker with
        // ENGG_FOLDER_TREE, and the result lands in onActivityResult; the negative button only
        // closes the dialog.
        new CCDTAlertDialog(activity).builder()
                .setTitle(getResources().getString(R.string.inform))
                .setMessage(activity.getResources().getString(R.string.askUserSharedFolderForEnggFiles))
                .setNegativeBtnText(activity.getResources().getString(R.string.cancel))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(activity.getResources().getString(R.string.browse_engg_folder))
                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked(v -> {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, ENGG_FOLDER_TREE);
                })
                .OnNegativeClicked(v -> {
                })
                .build();
    }


    /**
     * The result code is not checked; only the request code and a non-null intent matter. The tree
     * URI is stored under "enggParentRoot" in the default preferences. A persistable read and
     * write grant keeps access to it, deletes included, after the app restarts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences.Editor editor;
        SharedPreferences shredPre;

        if (requestCode == ENGG_FOLDER_TREE) {
            if (data != null) {
                try {
                    ContentResolver contentResolver = CCDTDiagApp.getAppContext().getContentResolver();
                    Uri folderUri = data.getData();
                    shredPre = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext());
                    editor = shredPre.edit();
                    if (folderUri != null) {
                        editor.putString("enggParentRoot", folderUri.toString());
                        editor.apply();
                        // The preference is written before the permission is taken, so if
                        // takePersistableUriPermission throws, the URI is still stored and the
                        // exception is logged.
                        contentResolver.takePersistableUriPermission(folderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // Runs even when the result carried no URI, refreshing the label from whatever
                    // is already stored.
                    setPathName();
                } catch (Exception e) {
                    FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                            "Exception - onActivityResult" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
                }
            }
        }

    }

    /**
     * Lets the user delete engg files from the selected folder
     * */
    private void manageEnggFolder() {
        // Reads the stored folder, lists its plain files (subfolders are skipped), and offers the
        // ".zip" names that pass checkForValidityBasedOnCarType, shown after
        // fileAfterEngTagManipulation. filesMap keeps every plain file under its raw name,
        // including non-zip and rejected files. A missing preference or no offered names shows the
        // not-found toast.
        try {
            String parentPref;
            parentPref = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext()).getString("enggParentRoot", null);
            ArrayList<String> enggFileNames = new ArrayList<>();
            List<String> DocumentsArrayList;
            final String[] fileNames;
            HashMap<String, DocumentFile> filesMap = new HashMap<>();
            if (parentPref != null) {
                Uri sourceManage;
                sourceManage = Uri.parse(parentPref);
                DocumentsArrayList = new ArrayList<>();
                // fromTreeUri can return null, so exists() would throw here, which the outer catch
                // logs.
                DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), sourceManage);
                if (!pickedDir.exists()) {
                    AppUtility.showToastAtCenter(R.string.EnggFileNotfound, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                } else {
                    //collect all plain files from the selected folder
                    for (DocumentFile file : pickedDir.listFiles()) {
                        if (!file.isDirectory()) {
                            DocumentsArrayList.add(file.getName());
                            filesMap.put(file.getName(), file);
                        }
                    }
                }

                for (String name : DocumentsArrayList) {
                    if (name.endsWith(".zip")) {
                        if (LoadUpgradeFiles.checkForValidityBasedOnCarType(name))
                            enggFileNames.add(LoadUpgradeFiles.fileAfterEngTagManipulation(name));
                    }
                }

                if (enggFileNames.size() > 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(getActivity().getResources().getString(R.string.enggfile_choose));
                    fileNames = enggFileNames.toArray(new String[enggFileNames.size()]); //array of file names
                    final String[] selectedFileName;
                    selectedFileName = new String[enggFileNames.size()];
                    // Matches the checked index 0 passed to setSingleChoiceItems, so pressing
                    // Delete without touching the list targets the first name.
                    selectedFileName[0] = fileNames[0];

                    builder.setSingleChoiceItems(fileNames, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedFileName[0] = fileNames[which];
                        }
                    });

                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Each raw name is rebuilt into display form by replacing "Ccdt" with
                            // DongleUpdate_Tag and adding EnggFile_Tag in front. Only a rebuilt
                            // name equal to the selected display string is deleted, and the loop
                            // stops at the first match. When nothing matches, nothing is deleted
                            // and no message is shown. The result of delete() is not checked
                            // before the snackbar.
                            for (Map.Entry<String, DocumentFile> entry : filesMap.entrySet()) { //NOSONAR
                                String fileNamePattern = entry.getKey();
                                DocumentFile fileToDelete = entry.getValue();
                                if (fileNamePattern.contains("Ccdt")) {
                                    fileNamePattern = fileNamePattern.replace("Ccdt", AppConstant.DongleUpdate_Tag);
                                }
                                if (selectedFileName[0].equals(AppConstant.EnggFile_Tag + fileNamePattern)) {
                                    fileToDelete.delete();
                                    updateSnackBarMessage(selectedFileName[0] + " deleted successfully");
                                    break;
                                }
                            }
                        }
                    });

                    builder.setNegativeButton("Delete All", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes every plain file in the folder map, not only the names
                            // offered in the list, and shows the snackbar without checking delete
                            // results.
                            for (Map.Entry<String, DocumentFile> entry : filesMap.entrySet()) { //NOSONAR
                                DocumentFile fileToDelete = entry.getValue();
                                fileToDelete.delete();
                            }
                            updateSnackBarMessage("All Files Got Deleted");
                        }
                    });

                    builder.setNeutralButton("Cancel", null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    AppUtility.showToastAtCenter(R.string.EnggFileNotfound, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                }
            } else {
                AppUtility.showToastAtCenter(R.string.EnggFileNotfound, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }

        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - manageEnggFolder" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
        }
    }


    /**
     * With no stored folder the label is set to an empty string. Otherwise only the part of the
     * URI path after the last colon is kept; for example, "/tree/primary:Download/Engg" is shown
     * as "Download/Engg". selectedPath is bound only on the CCDT Settings panel, so on other
     * panels setText throws and the catch logs it.
     */
    private void setPathName() {
        try {
            String parentPref;
            parentPref = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext()).getString("enggParentRoot", null);
            String parentPath = "";
            if (parentPref != null) {
                Uri sourcePri = Uri.parse(parentPref);
                parentPath = sourcePri.getPath();
                Log.i("EnggPath", sourcePri.getEncodedPath());
            }
            if (parentPath.contains(":")) {
                parentPath = parentPath.substring(parentPath.lastIndexOf(":") + 1);
            }
            selectedPath.setText(parentPath);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - setPathName" + " - " + "SettingsFragment", CCDTDiagApp.getAppContext());
        }
    }
}
