/*
 * Shows one page of fault rows in a RecyclerView, picking its header layout from the "title"
 * argument, and drives a fault-data download. Local broadcasts feed it through two receivers. The
 * failure receiver is live while the view exists and hides the progress indicators. The message
 * receiver is live only between onResume and onPause; it replaces or accumulates rows in dataList,
 * tracks download progress and reacts to clear commands. Download state is shared with other pages
 * through the static FileWrite.downloadStatus, so a page resumed after a download ends still shows
 * the outcome. The floating buttons expand a menu that opens the share screen or starts a
 * download.
 */
package com.cc.ccdtdiagapp.ui.faults;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.CCDTProgressDialog;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.CCDTProgressBar;
import com.cc.ccdtdiagapp.ui.ContainerFragment;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.ui.share.ShareFileFragment;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndResUtilities;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.Dialog;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Acts as the click listener for the column headers, the header panel and the three floating
 * buttons. It is also the download dialog's listener, through OnClicked.
 */
public class FaultFragment extends Fragment implements View.OnClickListener , CCDTProgressDialog.ProgressDialogListener {

    private RecyclerView recyclerView;
    /**
     * Rows currently on screen. The adapter is built from this list, and every display change here
     * clears or refills this list and then calls notifyDataSetChanged.
     */
    private final ArrayList<FaultDataModel> dataList = new ArrayList<>();
    /**
     * Collects the sets of list-all and since-reset replies until a set numbered 6 arrives, and is
     * then emptied. Rows already copied into dataList stay on screen.
     */
    private final ArrayList<FaultDataModel> dataAllList = new ArrayList<>();
    private FaultPageAdapter faultPageAdapter;
    private TextView ecu, dtc, desc, countTotal, sinceReset, severity;
    private LinearLayout panel;
    private String title;
    private int page;
    private FloatingActionButton floatingActionButton, fabShare, fabDownload;
    private CCDTProgressDialog downloadDialog;
    /**
     * Whether the floating menu is expanded. It takes the value returned by Dialog.rotateFab and
     * outlives a rebuild of this instance's view.
     */
    private boolean isRotate = false;
    /**
     * Assigned only in onCreateView and nulled by hideProgressBar, so once the bar is hidden
     * onResume cannot show it again until the view is created anew.
     */
    private CCDTProgressBar mCCDTProgressBar;
    /**
     * Passed on to the share screen as "homepage" by loadFragment.
     */
    private String homePage;
    private static final String TAG = "FaultFragment";
    /**
     * The completion dialog last built. It is kept so that a second completion while it is showing
     * does not stack another dialog.
     */
    private CCDTAlertDialog faultDownloadCompleteDialog;
    /**
     * Registered in onCreateView and removed in onDestroyView, so it also hears failures while the
     * page is paused. Both actions only hide the loading bar and the download dialog.
     */
    private final BroadcastReceiver mFaultsFailureResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = Objects.requireNonNull(intent.getAction());
            switch (action) {
                case "ResponseFailure":
                case "CAR_STATUS_UI_UPDATE":
                    hideProgressBar();
                    hideDownloadProgressBar();
                    break;
            }
        }
    };

    /**
     * Registered in onResume and removed in onPause, so this page does not receive fault data sent
     * while another page is in front. An exception in any branch is logged with FileWrite.Log, and
     * the rest of that branch does not run.
     */
    private final BroadcastReceiver mFaultsMessageReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (Objects.requireNonNull(intent.getAction())) {

                    // A non-empty list replaces the rows. A null or empty list clears them and
                    // shows a toast only when the containsPeriod extra equals "No". If that extra
                    // is absent, requireNonNull throws and the catch below logs it.
                    case "ActiveFault":
                        ArrayList<FaultDataModel> activeFaultData = (ArrayList<FaultDataModel>) intent.getSerializableExtra("activeResponseBytes");
                        if (activeFaultData != null && activeFaultData.size() > 0) {
                            updateNewFaultList(activeFaultData);
                        } else {
                            clearFaultList();
                            if (faultPageAdapter != null)
                                faultPageAdapter.notifyDataSetChanged();
                            if (Objects.requireNonNull(intent.getStringExtra("containsPeriod")).equals("No"))
                                Toast.makeText(context, "No Active Faults", Toast.LENGTH_SHORT).show();
                        }
                        hideProgressBar();
                        break;
                    // Replies arrive in sets numbered by the faultSet extra, which is 0 when
                    // absent. Each non-null set is appended to dataAllList and the whole
                    // collection is shown. A null set only hides the loading bar.
                    case "FAULTLIST_ALL_COMMAND_ID":
                        int faultAllSet = intent.getIntExtra("faultSet", 0);
                        ArrayList<FaultDataModel> faultLogAllResponseBytes = (ArrayList<FaultDataModel>) intent.getSerializableExtra("faultAllResponseBytes");
                        if (faultLogAllResponseBytes != null) {
                            updateAllFaultList(faultLogAllResponseBytes, faultAllSet);
                        } else {
                            hideProgressBar();
                        }
                        break;

                    // Handled like the list-all case but read from a different extra, so both
                    // pages append to the same dataAllList.
                    case "FAULTLIST_SINCE_RESET_COMMAND_ID":

                        int faultSet = intent.getIntExtra("faultSet", 0);
                        ArrayList<FaultDataModel> faultLogSinceResetResponseBytes = (ArrayList<FaultDataModel>) intent.getSerializableExtra("faultSinceResetResponseBytes");
                        if (faultLogSinceResetResponseBytes != null)
                            updateAllFaultList(faultLogSinceResetResponseBytes, faultSet);
                        else
                            hideProgressBar();
                        break;

                    // Unlike the list branches, the loading bar is hidden even when the extra is
                    // null, and in that case the rows stay as they were.
                    case "FAULT_SNAPSHOT_LIST_COMMAND_ID":
                        ArrayList<FaultDataModel> snapshotListResponseBytes = (ArrayList<FaultDataModel>) intent.getSerializableExtra("snapshotListResponseBytes");
                        updateNewFaultList(snapshotListResponseBytes);
                        hideProgressBar();
                        break;


                    // A page without its own dialog skips the outcome handling. On failure the
                    // partial file is deleted and the shared state returns to NONE. On success the
                    // state is left for the completion dialog's buttons to reset.
                    case "FAULT_DOWNLOAD_COMMAND_ID":
                        if (downloadDialog != null) {
                            boolean isDownloaded = intent.getBooleanExtra("isDownloaded", false);
                            if (isDownloaded) {
                                downloadDialog.setMessage("Downloaded data successfully");
                                showDownloadCompleteDialog();
                            } else {
                                downloadDialog.setMessage("Data Download Unsuccessful");
                                FileWrite.deleteFaultsFile();
                                FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.NONE;
                            }
                            downloadDialog.hideProgress();
                        }

                        // Runs whether or not a dialog exists. On the Active page it sets the
                        // active-fault request parameters with AppConstant.PERIODICITY.
                        if (title.equals("Active")) {
                            CCDTReqAndResUtilities.setRequestParametersForActiveFaults(AppConstant.PERIODICITY, getContext());
                        }
                        break;

                    case "FAULT_LIST_EMPTY":
                        hideProgressBar();
                        AppUtility.showToastAtCenter(R.string.faultNotFound, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                        break;

                    // Each progress message sets the shared state to STARTED, so onResume does not
                    // replay an outcome mid-download. A page without its own dialog ignores the
                    // numbers.
                    case "FAULT_DOWNLOAD_PROGRESS_COMMAND_ID":
                        FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.STARTED;
                        int progressValue = intent.getIntExtra("progressVal", 0);
                        int missedIDValue = intent.getIntExtra("missedId", 0);
                        if (downloadDialog != null) {
                            displayProgressForDownload(progressValue, missedIDValue);
                            downloadDialog.updateProgress(progressValue);
                        }
                        break;

                    // Both clear commands send the parent container to page 0 and empty the shown
                    // rows. dataAllList is left untouched.
                    case "Faults_ClearFaults":
                    case "Faults_ClearFaultCounts":

                        setCurrentFragment(0);
                        clearFaultList();
                        break;
                }
            } catch (Exception ex) {
                FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - mFaultsMessageReceiver - FaultFragment", CCDTDiagApp.getAppContext());
            }
        }
    };


    /**
     * Callback from the download dialog. When the background was clicked, the fault file is
     * deleted and a not-successful toast appears. On the Active page the active-fault parameters
     * are then set with the value 2.
     */
    @Override
    public void OnClicked(boolean isBackgroundClicked) {
        if (isBackgroundClicked) {
            FileWrite.deleteFaultsFile();
            Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.download_not_success), Toast.LENGTH_SHORT).show();
            if (title.equals("Active")) {
                CCDTReqAndResUtilities.setRequestParametersForActiveFaults(2, getContext());
            }
        }
    }

    /**
     * Views are bound before the arguments are read, because setColumnPerPage changes those views.
     * The title is read before the RecyclerView is set up, because the adapter receives it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_faults, container, false);
        recyclerView = view.findViewById(R.id.listallRecycler);
        ecu = view.findViewById(R.id.ecu);
        dtc = view.findViewById(R.id.dtccode);
        desc = view.findViewById(R.id.description);
        countTotal = view.findViewById(R.id.counttotal);
        sinceReset = view.findViewById(R.id.countreset);
        severity = view.findViewById(R.id.severity);
        panel = view.findViewById(R.id.rowPanel);
        ecu.setOnClickListener(this);
        dtc.setOnClickListener(this);
        desc.setOnClickListener(this);
        countTotal.setOnClickListener(this);
        sinceReset.setOnClickListener(this);
        severity.setOnClickListener(this);

        panel.setOnClickListener(this);
        initFabButtons(view);

        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                title = bundle.getString("title");
                String pageNo = bundle.getString("pageNo");
                // The header layout is set before pageNo is parsed, so a non-numeric pageNo still
                // gets its columns. The NumberFormatException is caught below and page stays 0.
                setColumnPerPage(pageNo, title);
                page = Integer.parseInt(pageNo);

                homePage = bundle.getString("pageName");

            }
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - onCreateView - FaultFragment", CCDTDiagApp.getAppContext());
        }

        // initializing ListAllFaults recycler view
        initRecyclerViewForListAllFaults();

        // dataList belongs to the fragment instance, so a view rebuilt for the same instance is
        // emptied here instead of showing old rows.
        clearFaultList();

        mCCDTProgressBar = CCDTProgressBar.getInstance();

        // Failure and car-status updates are watched for the whole life of the view, not only
        // while it is resumed.
        IntentFilter faultErrorFilter = new IntentFilter();
        faultErrorFilter.addAction("ResponseFailure");
        faultErrorFilter.addAction("CAR_STATUS_UI_UPDATE");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mFaultsFailureResponseReceiver, faultErrorFilter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The data receiver is registered on every resume, matching the unregister in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("FAULTLIST_ALL_COMMAND_ID");
        filter.addAction("FAULTLIST_SINCE_RESET_COMMAND_ID");
        filter.addAction("FAULT_SNAPSHOT_LIST_COMMAND_ID");
        filter.addAction("ActiveFault");
        filter.addAction("FAULT_LIST_EMPTY");
        filter.addAction("Faults_ClearFaults");
        filter.addAction("Faults_ClearFaultCounts");
        filter.addAction("FAULT_DOWNLOAD_COMMAND_ID");
        filter.addAction("FAULT_DOWNLOAD_PROGRESS_COMMAND_ID");

        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mFaultsMessageReceiver, filter);

        // The loading bar is shown only while this page still holds it and the share screen is not
        // open. It stays until a reply or failure calls hideProgressBar.
        if (mCCDTProgressBar != null && !AppConstant.isSharePageOpened)
            mCCDTProgressBar.showProgress(requireParentFragment().getActivity());

        // When the container reports that it has just resumed, the bar is hidden at once. The flag
        // is then reset, so later resumes do not act on it until the container sets it again.
        if (ContainerFragment.isContainerResumed) {
            hideProgressBar();
            ContainerFragment.isContainerResumed = false;
        }

        if (FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.SUCCESS || FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.FAILED) {
            // A page built after the download started has no dialog of its own yet.
            downloadDialog = CCDTProgressDialog.getInstance();
            // SUCCESS is left in place, so each resume reopens the completion dialog until one of
            // its buttons sets NONE. FAILED is consumed here.
            if (FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.SUCCESS) {
                downloadDialog.setMessage("Downloaded data successfully");
                showDownloadCompleteDialog();
            } else if (FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.FAILED) {
                downloadDialog.setMessage("Data Download Unsuccessful");
                FileWrite.deleteFaultsFile();
                FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.NONE;
            }
            downloadDialog.hideProgress();

            if (title.equals("Active")) {
                CCDTReqAndResUtilities.setRequestParametersForActiveFaults(AppConstant.PERIODICITY, getContext());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the data receiver is removed here; the failure receiver stays until onDestroyView.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mFaultsMessageReceiver);
    }

    /**
     * The two secondary buttons are prepared through Dialog.init. If the menu was expanded in an
     * earlier view of this instance, the toggle runs once on the new buttons.
     */
    private void initFabButtons(View v) {

        floatingActionButton = v.findViewById(R.id.fabplus);
        fabShare = v.findViewById(R.id.fabshare);
        fabDownload = v.findViewById(R.id.fabdownload);

        floatingActionButton.setOnClickListener(this);
        fabShare.setOnClickListener(this);
        fabDownload.setOnClickListener(this);

        Dialog.init(fabShare);
        Dialog.init(fabDownload);

        if (isRotate)
            expandAndCollapseMenuIcon();
    }


    /**
     * Flips the menu. The new state is whatever rotateFab returns: true slides both secondary
     * buttons in, anything else slides them out. Failures are logged and the state is left as it
     * was.
     */
    private void expandAndCollapseMenuIcon() {
        try {
            isRotate = Dialog.rotateFab(floatingActionButton, !isRotate);

            if (isRotate) {
                Dialog.showIn(fabDownload);
                Dialog.showIn(fabShare);

            } else {

                Dialog.showOut(fabDownload);
                Dialog.showOut(fabShare);

            }

        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - expandAndCollapseMenuIcon - FaultFragment", CCDTDiagApp.getAppContext());
        }

    }


    /**
     * The adapter receives dataList, the page title and the activity. Later updates go through
     * dataList and notifyDataSetChanged, never through a new adapter.
     */
    private void initRecyclerViewForListAllFaults() {
        try {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            faultPageAdapter = new FaultPageAdapter(dataList, title, getActivity());
            recyclerView.setAdapter(faultPageAdapter);
        } catch (Exception ex) {
            Log.e(TAG, "ListAllFaultUpdate -->" + ex);
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - initRecyclerViewForListAllFaults - FaultFragment", CCDTDiagApp.getAppContext());
        }
    }


    /**
     * A null list leaves the display unchanged. A non-null empty list clears the rows.
     */
    private void updateNewFaultList(ArrayList<FaultDataModel> newFaultList) {

        if (newFaultList != null) {
            // Clearing before addAll makes the call a replacement, not an append.
            if (dataList.size() > 0)
                dataList.clear();

            dataList.addAll(newFaultList);

            if (faultPageAdapter != null)
                faultPageAdapter.notifyDataSetChanged();
        }

    }


    /**
     * Example: six sets of 10 rows each arrive. The screen shows 10, 20, and so on up to 60 rows.
     * On set 6 dataAllList is emptied and the bar hidden, while dataList keeps all 60. Before set
     * 6 arrives, the collection is kept.
     */
    private void updateAllFaultList(ArrayList<FaultDataModel> newFaultList, int position) {
        if (newFaultList != null) {
            try {
                dataAllList.addAll(newFaultList);

                updateNewFaultList(dataAllList);

                if (position == 6) {
                    clearFaultAllList();
                    hideProgressBar();
                }
            } catch (Exception ex) {
                FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - updateAllFaultList - FaultFragment", CCDTDiagApp.getAppContext());

            }
        }
    }

    /**
     * Hides and forgets the shared bar at most once per view. The SubHome activity's
     * leftScrollEnable runs on every call, outside the try, and requireParentFragment throws when
     * there is no parent fragment.
     */
    private void hideProgressBar() {
        try {
            if (mCCDTProgressBar != null) {
                mCCDTProgressBar.hideProgress();
                mCCDTProgressBar = null;
            }
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - hideProgressBar - FaultFragment", CCDTDiagApp.getAppContext());
        }

        ((SubHome) requireParentFragment().requireActivity()).leftScrollEnable();
    }

    /**
     * Acts only when this page holds a dialog and that dialog is currently showing.
     */
    private void hideDownloadProgressBar() {
        try {
            if (downloadDialog != null) {
                if (downloadDialog.isShowing())
                    downloadDialog.hideProgress();
            }
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - hideDownloadProgressBar - FaultFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Empties only the shown rows. Any partial collection in dataAllList survives.
     */
    private void clearFaultList() {
        try {
            if (dataList.size() > 0)
                dataList.clear();

            if (faultPageAdapter != null)
                faultPageAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - clearFaultList - FaultFragment", CCDTDiagApp.getAppContext());
        }
    }

    private void clearFaultAllList() {
        dataAllList.clear();
    }


    /**
     * The column weights in each case add up to the panel's weight sum. Snap Shot: 1+1 = 2. List
     * All and List Reset: 0.75+0.25+2.5+1+1+0.5 = 6. Active: 0.8+0.4+2.4+0.4 = 4. Columns with
     * weight 0 take no space. Any other title hides the whole header panel.
     */
    private void setColumnPerPage(String pageNo, String title) {

        panel.setVisibility(View.VISIBLE);

        switch (title) {

            case "Snap Shot":
                ecu.setVisibility(View.VISIBLE);
                ecu.setLayoutParams(setParams(ecu, 1.0f));
                dtc.setLayoutParams(setParams(dtc, 1.0f));
                desc.setLayoutParams(setParams(desc, 0.0f));
                countTotal.setLayoutParams(setParams(countTotal, 0.0f));
                sinceReset.setLayoutParams(setParams(sinceReset, 0.0f));
                severity.setLayoutParams(setParams(severity, 0.0f));
                ecu.setText(requireContext().getString(R.string.loggedTime));
                dtc.setText(requireContext().getString(R.string.snapshotId));
                panel.setWeightSum(2);
                break;

            case "List All":
            case "List Reset":
                ecu.setVisibility(View.INVISIBLE);
                ecu.setLayoutParams(setParams(ecu, 0.75f));
                dtc.setLayoutParams(setParams(dtc, 0.25f));
                desc.setLayoutParams(setParams(desc, 2.50f));
                countTotal.setLayoutParams(setParams(countTotal, 1.0f));
                sinceReset.setLayoutParams(setParams(sinceReset, 1.0f));
                severity.setLayoutParams(setParams(severity, 0.5f));
                panel.setWeightSum(6);
                break;

            case "Active":
                ecu.setVisibility(View.INVISIBLE);
                ecu.setLayoutParams(setParams(ecu, 0.8f));
                dtc.setLayoutParams(setParams(dtc, 0.4f));
                desc.setLayoutParams(setParams(desc, 2.4f));
                countTotal.setLayoutParams(setParams(countTotal, 0.0f));
                sinceReset.setLayoutParams(setParams(sinceReset, 0.0f));
                severity.setLayoutParams(setParams(severity, 0.4f));
                panel.setWeightSum(4);
                break;

            default:
                ecu.setVisibility(View.INVISIBLE);
                panel.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the weight on the view's own LayoutParams and returns that same object, so the
     * setLayoutParams call that follows re-applies it and requests a new layout. The cast requires
     * each header view to sit in a LinearLayout.
     */
    private LinearLayout.LayoutParams setParams(TextView tv, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
        params.weight = weight;
        return params;
    }

    /**
     * Asks the parent ContainerFragment to show the page at this position. The cast requires the
     * parent to be a ContainerFragment, and nothing happens when there is no parent.
     */
    private void setCurrentFragment(int position) {

        ContainerFragment containerFragment =
                (ContainerFragment) getParentFragment();

        if (containerFragment != null)
            containerFragment.setCurrentFragment(position);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.fabplus:
                    expandAndCollapseMenuIcon();
                    break;

                case R.id.fabshare:
                    loadFragment(new ShareFileFragment(), R.id.frameLayoutHead, "share_fault", true);
                    break;

                case R.id.fabdownload:

                    String dongleVersion = PrefManager.getStringDefault("DongleVersion", requireActivity().getApplicationContext());
                    String vcmVersion = PrefManager.getStringDefault("VCMVersion", getActivity().getApplicationContext());
                    // cancelClicked is reset to false before the version check, so it changes even
                    // when the download is refused.
                    PrefManager.setStringDefaults("cancelClicked", "false", CCDTDiagApp.getAppContext());
                    // The download is refused when either version comparison returns 2. In that
                    // case no request is sent and the download state is unchanged.
                    if (AppUtility.VersionCompare(dongleVersion, "1.2.2") == 2 || AppUtility.VersionCompare(vcmVersion, "1.2.0") == 2) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setMessage("Feature requires Dongle SW version 1.2.2 or above and VCM version 1.2.0 or above. Use UPGRADE screen to update Dongle\n");
                        alertDialog.setNegativeButton("Ok", (dialog, which) -> dialog.cancel());
                        alertDialog.show();
                        return;
                    }

                    // reset the list
                    for (int i = FileWrite.faultsListDownloaded.size() - 1; i >= 0; i--) {
                        FileWrite.faultsListDownloaded.remove(i);
                    }
                    for (int i = FileWrite.snapshotListDownloaded.size() - 1; i >= 0; i--) {
                        FileWrite.snapshotListDownloaded.remove(i);
                    }
                    PrefManager.setStringDefaults("ResponseFor", "Fault_Attribute_Download", getActivity().getApplicationContext());

                    // The dialog is a shared instance. This page becomes its listener, so
                    // background clicks reach OnClicked.
                    downloadDialog = CCDTProgressDialog.getInstance();
                    downloadDialog.setOnClickListener(this);
                    downloadDialog.showProgress(getContext(), "Downloading Fault Data...", 177,
                            "Do you want really cancel the Download? ", "Download Cancel?");
                    // The request is configured and sent first, then the shared state becomes
                    // STARTED. Progress broadcasts set STARTED again later.
                    RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.FAULT_ATTRIBUTE_COMMAND_ID, "Fault_Attribute_Download", 0);
                    AppUtility.sendRequestToService(getContext());
                    FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.STARTED;
                    break;
            }
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - onClick - FaultFragment", CCDTDiagApp.getAppContext());
        }
    }


    /**
     * Traced values: 100 shows "Downloading Faults Details"; 161 shows the faults-completed text;
     * 170 shows "Downloading Snapshot Details"; 177 sets that text and then replaces it with the
     * snapshot-completed text. The message changes but not the progress value, which the caller
     * updates.
     */
    private void displayProgressForDownload(int progressValue, int missedIDValue) {

        if (downloadDialog == null) return;

        if (progressValue < 161) {
            downloadDialog.setMessage("Downloading Faults Details");
        } else if (progressValue == 161) {
            downloadDialog.setMessage("Completed Downloading Faults Details");
        } else if (progressValue > 161) {
            downloadDialog.setMessage("Downloading Snapshot Details");
            if (progressValue == 177) {
                downloadDialog.setMessage("Completed Downloading Snapshot Details");
            }
        }

    }

    private void showDownloadCompleteDialog() {
        try {
            File downloadedFile = FileWrite.currentFaultDataDownloadFile;
            // The file used for sharing is found by name under faultData in the app's files
            // directory, not taken from the shared File itself. If no file exists there, Share
            // shows the not-exists toast.
            final String filePath = "/faultData/" + downloadedFile.getName();
            Context context = CCDTDiagApp.getAppContext();
            final File file = new File(context.getFilesDir(), filePath);
            // The dialog is built only when none is showing. Both buttons reset the field, and a
            // dialog closed with Back or an outside tap is no longer showing, so the next
            // completed download builds a new dialog with the new file name.
            if (faultDownloadCompleteDialog == null || !faultDownloadCompleteDialog.isShowing()) {
                faultDownloadCompleteDialog = new CCDTAlertDialog(getActivity());
                faultDownloadCompleteDialog
                        .builder()
                        .setTitle(getResources().getString(R.string.completed_download))
                        .setMessage(downloadedFile.getName())
                        .setNegativeBtnText(getResources().getString(R.string.share))
                        .setPositiveBtnBackground(R.color.colorAccent)
                        .setPositiveBtnText("Ok")
                        .isCancellable(true)
                        .setTitlebgcolor(R.color.colorAccent)
                        .setTitleIcon(R.drawable.doc, CCDTAlertDialog.Icon.Visible)
                        .OnPositiveClicked(view -> {
                            // Either button returns the shared state to NONE, which stops onResume
                            // from reopening this dialog.
                            FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.NONE;
                            faultDownloadCompleteDialog = null;
                        })
                        .OnNegativeClicked(view -> {
                            FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.NONE;
                            Context appContext = CCDTDiagApp.getAppContext();
                            try {
                                // Sharing needs both the file and an internet connection.
                                // Otherwise a toast explains which one is missing, and the state
                                // is still NONE.
                                if (file.exists()) {
                                    if (InternetUtility.checkInternetConnection(appContext))
                                        InternetUtility.callShareIntent(requireActivity(), file, "application/json");
                                    else
                                        AppUtility.showToastAtCenter(R.string.sharingWithOutInternet, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                                } else {
                                    AppUtility.showToastAtCenter(R.string.fileDoesNotExists, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                                }
                            } catch (Exception ex) {
                                FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                            }
                            faultDownloadCompleteDialog = null;
                        }).build();

            }
        } catch (Exception ex) {
            // Any exception, including one from a null current download file, goes only to Logcat,
            // and no dialog appears.
            Log.e("CCDT :: ", "Dialog Class Exception -->" + ex);
        }
    }


    /**
     * The share screen receives where it came from, the home page name and this page's number, and
     * replaces the content of the given container. With addToBackStack it is added to the back
     * stack, so Back returns to the fault pages.
     */
    private void loadFragment(Fragment fragment, int id, String tag, boolean addToBackStack) {

        Bundle bundle = new Bundle();
        bundle.putString("shared_from", "fault");
        bundle.putString("homepage", homePage);
        bundle.putInt("page", page);
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(id, fragment, tag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a rebuilt view registers the failure
        // receiver only once.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mFaultsFailureResponseReceiver);
    }
}
