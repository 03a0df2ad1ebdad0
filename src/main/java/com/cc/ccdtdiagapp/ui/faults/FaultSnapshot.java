/*
 * Shows the snapshot records of one fault as a scrolling list inside a fragment. When the view is
 * created, the snapshot id is read from the "sendReqFor" argument, a progress bar is shown, a
 * request goes to the app's intent service, the title is set and an empty list is bound to the
 * adapter. The reply comes back later as a local broadcast: "FAULT_SNAPSHOT_COMMAND_ID" refills
 * the shared list and refreshes the adapter, while "ResponseFailure" and "CAR_STATUS_UI_UPDATE"
 * only hide the progress bar. Each of these three broadcasts re-enables left scrolling on the
 * SubHome activity. Pausing pops the back stack, and destruction unregisters the receiver and
 * loads a ContainerFragment.
 */
package com.cc.ccdtdiagapp.ui.faults;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.CCDTProgressBar;
import com.cc.ccdtdiagapp.ui.ContainerFragment;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.util.ArrayList;
import java.util.Objects;

public class FaultSnapshot extends Fragment implements View.OnClickListener {

    /**
     * The adapter is given this same list object, so it is cleared and refilled in place and never
     * reassigned; assigning a new list would leave the adapter drawing the old one.
     */
    private ArrayList<FaultDataModel> dataList = new ArrayList<>();
    private RecyclerView recyclerView;
    TextView ecu, dtc, desc, severity, snapTitle;
    LinearLayout panel;
    private ImageButton closeButton;
    private FaultSnapshotAdapter faultSnapshotAdapter;
    private String page, title;
    private CCDTProgressBar mCCDTProgressBar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fault_snapshot, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        ecu = view.findViewById(R.id.ecuname);
        dtc = view.findViewById(R.id.dtccode);
        desc = view.findViewById(R.id.ecudesc);
        closeButton = view.findViewById(R.id.ib_close);
        severity = view.findViewById(R.id.ecuseverity);
        snapTitle = view.findViewById(R.id.snapTitle);
        snapTitle.setOnClickListener(this);
        panel = view.findViewById(R.id.rowPanel);
        closeButton.setOnClickListener(this);
        mCCDTProgressBar = CCDTProgressBar.getInstance();
        // requireNonNull throws if the fragment was added without arguments; if the bundle lacks
        // "sendReqFor", Bundle.getInt returns 0, and that 0 is sent as the snapshot id.
        int snapshotId = Objects.requireNonNull(getArguments()).getInt("sendReqFor");
        // The request goes out before the list and adapter are set up; its answer is handled
        // asynchronously by mSnapshotAttributeMessageReceiver.
        sendSnapShotAttributeRequest(AppConstant.FAULT_SNAPSHOT_COMMAND_ID, "Fault_Snapshot", snapshotId);
        // Title is the snapshot label, a space, a colon, a space and the id, so id 7 gives
        // "<label> : 7".
        String snapshottitle = CCDTDiagApp.getAppContext().getString(R.string.snapshotId) + getResources().getString(R.string.character_space) + getResources().getString(R.string.colon) + getResources().getString(R.string.character_space) + snapshotId;
        snapTitle.setText(snapshottitle);
        // On a first view this finds an empty list and a null adapter; it matters when the same
        // fragment instance builds its view again and rows from the earlier view remain.
        clearFaultList();
        initRecyclerViewToListAttribute();
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // These action strings must match the ones broadcast by the service; the receiver stays
        // registered until onDestroy, not onPause.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FAULT_SNAPSHOT_COMMAND_ID");
        intentFilter.addAction("ResponseFailure");
        intentFilter.addAction("CAR_STATUS_UI_UPDATE");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mSnapshotAttributeMessageReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause, not only the close button, pops this screen off the back stack and shows the
        // clear and reset buttons again.
        closeFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mSnapshotAttributeMessageReceiver);
        // After unregistering, the activity is asked to load a ContainerFragment into
        // R.id.centerinside with the tag "Fault".
        Fragment containerFragment = new ContainerFragment();
        ((SubHome) requireActivity()).loadFragmentAfterShare(containerFragment, "Fault", R.id.centerinside, 3);
    }

    /***
     * This method is used to clear Fault.
     */
    private void clearFaultList() {
        try {
            if (dataList.size() > 0) {
                dataList.clear();
            }
            if (faultSnapshotAdapter != null) {
                faultSnapshotAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - clearFaultList - FaultSnapshot", CCDTDiagApp.getAppContext());
        }
    }

    /***
     * This method is used to list View of Fault
     */
    private void initRecyclerViewToListAttribute() {
        try {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // title is never assigned in this class, so null is passed; the adapter's constructor
            // ignores it.
            faultSnapshotAdapter = new FaultSnapshotAdapter(dataList, title, getActivity());
            recyclerView.setAdapter(faultSnapshotAdapter);
        } catch (Exception e) {
            Log.e("CCDT :: ", "ListAllFaultUpdate -->" + e);
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - initRecyclerViewToListAttribute - FaultSnapshot", CCDTDiagApp.getAppContext());
        }
    }

    /***
     * This method is used for fault snapshot attribute.
     * @param cmdType -request command
     * @param response - responseFor text
     * @param reqFor -request for snapshot id
     */
    private void sendSnapShotAttributeRequest(int cmdType, String response, int reqFor) {
        // This progress bar is hidden only by updateNewFaultList or by the failure and car-status
        // branches of the receiver.
        mCCDTProgressBar.showProgress(getContext());
        // The "Fault_Snapshot" tag is saved in preferences under "ResponseFor" before the service
        // is started.
        PrefManager.setStringDefaults("ResponseFor", response, getContext());
        // The stored session id and the snapshot id go with the command; the two empty lists and
        // the empty byte array carry no payload.
        CCDTDiagApp.startIntentServiceWithGivenExtras(cmdType, 1, PrefManager.getIntDefault("SessionID", getContext()), 0, 0, reqFor, new ArrayList<>(), new ArrayList<>(), new byte[0], "Subscribe", "Fault Snapshot Log Request");
    }

    /*** This method is used to refresh the new fault list
     * @param commandResponse    -  command response
     */
    private void updateNewFaultList(ArrayList<FaultDataModel> commandResponse) {
        try {
            // A null response leaves the current rows untouched but still falls through to hide
            // the progress bar.
            if (commandResponse != null) {
                if (dataList.size() > 0)
                    dataList.clear();
                dataList.addAll(commandResponse);
                if (dataList.size() > 0) {
                    if (faultSnapshotAdapter != null) {
                        faultSnapshotAdapter.notifyDataSetChanged();
                    }
                }
            }
            // This sits inside the try, so an exception while copying leaves the progress bar
            // showing; leftScrollEnable below is outside the try and runs in both cases.
            mCCDTProgressBar.hideProgress();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - updateNewFaultList - FaultSnapshot", CCDTDiagApp.getAppContext());
        }
        ((SubHome) requireActivity()).leftScrollEnable();
    }

    private final BroadcastReceiver mSnapshotAttributeMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // requireNonNull throws on an intent without an action; only the three registered
            // actions reach this receiver.
            switch (Objects.requireNonNull(intent.getAction())) {
                case "FAULT_SNAPSHOT_COMMAND_ID":
                    // The reply carries the list of FaultDataModel as a Serializable extra named
                    // "responseBytes"; the cast is unchecked, so a different element type would
                    // fail only when a row is read.
                    updateNewFaultList((ArrayList<FaultDataModel>) intent.getSerializableExtra("responseBytes"));
                    break;
                case "ResponseFailure":
                // Failure and car-status updates share one branch: no rows change, but the
                // progress bar is hidden and scrolling is restored.
                case "CAR_STATUS_UI_UPDATE":
                    mCCDTProgressBar.hideProgress();
                    ((SubHome) requireActivity()).leftScrollEnable();
                    break;
                default:
                    break;
            }
        }
    };

    /*** This method is used to close button handling
     * @throws IllegalStateException Throws exception
     */
    @Override
    public void onClick(View view) {
        // snapTitle also uses this listener, but its clicks match no branch and do nothing.
        if (view.getId() == R.id.ib_close) {
            closeFragment();
        }
    }

    /***
     * This method is to close fault snapshot.
     */
    private void closeFragment() {
        // requireActivity throws if the fragment is no longer attached, so this must run while it
        // still has an activity.
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        if (fragmentManager != null)
            fragmentManager.popBackStack();
        ((SubHome) requireActivity()).clearFaultsBtn.setVisibility(View.VISIBLE);
        ((SubHome) requireActivity()).resetFaultsBtn.setVisibility(View.VISIBLE);
    }
}
