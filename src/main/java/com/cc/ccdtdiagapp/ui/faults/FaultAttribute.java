/*
 * Shows the attributes of one fault. The header fields come from the fragment arguments, and a
 * request keyed by the argument sendReqFor goes out through the app's intent service while a
 * progress bar is shown. Results come back as local broadcasts. The receiver registered in
 * onResume either replaces the shared dataList with the received FaultDataModel list and refreshes
 * the adapter, or, on failure or car status updates, just hides the progress bar and re-enables
 * left scrolling on SubHome. Pausing unregisters the receiver and pops the back stack. Destroying
 * the fragment reloads the fault ContainerFragment at the tab the list came from.
 */
package com.cc.ccdtdiagapp.ui.faults;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class FaultAttribute extends Fragment implements View.OnClickListener {

    private static final String TAG = "FaultAttribute";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fault_attribute, container, false);

        // Must be assigned before initRecyclerViewToListAttribute runs, because that method
        // configures this field.
        recyclerView = view.findViewById(R.id.recyclerView);
        TextView faultTitle = view.findViewById(R.id.faultTitle);
        // Every registered view routes taps to onClick, but only ib_close is handled there, so
        // taps on the text fields do nothing.
        faultTitle.setOnClickListener(this);

        TextView ecuname = view.findViewById(R.id.ecuname);
        TextView dtccode = view.findViewById(R.id.dtccode);
        TextView description = view.findViewById(R.id.ecudesc);
        ImageButton ib_close = view.findViewById(R.id.ib_close);
        TextView ecuseverity = view.findViewById(R.id.ecuseverity);
        ib_close.setOnClickListener(this);

        ecuname.setOnClickListener(this);
        dtccode.setOnClickListener(this);
        description.setOnClickListener(this);
        ecuseverity.setOnClickListener(this);
        // Fetched before the request is sent, because sendFaultAttributeRequest calls showProgress
        // on it.
        mCCDTProgressBar = CCDTProgressBar.getInstance();
        try {

            // With no arguments, no request is sent, the header keeps its layout text and
            // attributeFromPage stays null.
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                ecuname.setText(bundle.getString("ecu"));
                description.setText(bundle.getString("description"));
                // Bundle.getString returns null for a missing key, so the label is followed by the
                // text "null" in that case.
                ecuseverity.setText(getContext().getString(R.string.severityWithColon) + bundle.getString("severity"));
                dtccode.setText(getContext().getString(R.string.dtcCodeWithColon) + bundle.getString("dtccode"));
                // Remembered so onDestroy can reopen the fault list on the tab this screen was
                // opened from.
                attributeFromPage = bundle.getString("page");
                // The request is sent before the list is cleared and the adapter is built; rows
                // only arrive later through the broadcast receiver.
                sendFaultAttributeRequest(bundle.getInt("sendReqFor"));
            }
            // On first creation the adapter is still null, so this only empties any rows left in
            // dataList.
            clearFaultList();
            initRecyclerViewToListAttribute();

        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - onCreateView - FaultAttribute", CCDTDiagApp.getAppContext());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the attribute result plus two actions that only end the wait without data.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FAULT_ATTRIBUTE_COMMAND_ID");
        intentFilter.addAction("ResponseFailure");
        intentFilter.addAction("CAR_STATUS_UI_UPDATE");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mFaultsAttributeMessageReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mFaultsAttributeMessageReceiver);
        // Leaving the screen pops the back stack and shows the clear and reset buttons again.
        closeFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            // Tab index for the container: 1 for "List All", 2 for "List Reset", 0 for any other
            // page.
            int backToFrag = 0;
            if (attributeFromPage.equals("List All")) {
                backToFrag = 1;
            } else if (attributeFromPage.equals("List Reset")) {
                backToFrag = 2;
            }
            ((SubHome) requireActivity()).loadFragmentAfterShare(new ContainerFragment(), "Fault", R.id.centerinside, backToFrag);
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - onDestroy - FaultAttribute", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Registered and unregistered with the local broadcast manager in onResume and onPause, so it
     * only receives while this fragment is resumed.
     */
    private final BroadcastReceiver mFaultsAttributeMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                switch (Objects.requireNonNull(intent.getAction())) {
                    case "FAULT_ATTRIBUTE_COMMAND_ID":
                        // The extra is cast unchecked; any other payload type throws here, and the
                        // exception is caught and logged below.
                        ArrayList<FaultDataModel> faultDataModelArrayList = (ArrayList<FaultDataModel>) intent.getSerializableExtra("responseBytes");
                        updateNewFaultList(faultDataModelArrayList);
                        break;
                    // Both actions only stop the spinner and re-enable scrolling, and leave the
                    // current rows untouched.
                    case "CAR_STATUS_UI_UPDATE":
                    case "ResponseFailure":
                        mCCDTProgressBar.hideProgress();
                        ((SubHome) requireActivity()).leftScrollEnable();
                        break;
                }
            } catch (Exception ex) {
                FileWrite.Log(ex.getMessage()+ FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - onReceive - FaultAttribute", CCDTDiagApp.getAppContext());
            }
        }
    };

    //Sends the fault attribute request for the given id
    private void sendFaultAttributeRequest(int sendReqFor) {
        // The spinner stays up until the receiver gets a result, a failure or a car status update.
        mCCDTProgressBar.showProgress(getContext());
        String responseFor = "Fault_Attribute";
        // Records in shared preferences which kind of response is awaited.
        PrefManager.setStringDefaults("ResponseFor", responseFor, getContext());
        // Passes the stored session id and sendReqFor, with empty lists and a zero-length byte
        // array for the remaining payload arguments.
        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.FAULT_ATTRIBUTE_COMMAND_ID, 1, PrefManager.getIntDefault("SessionID", getContext()), 0, 0, sendReqFor, new ArrayList<>(), new ArrayList<>(), new byte[0], "Subscribe", "Fault List Attribute Request");
    }

    private void initRecyclerViewToListAttribute() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter holds this same dataList instance, so later clear and addAll calls show up
        // after notifyDataSetChanged without creating a new adapter.
        faultAttributeAdapter = new FaultAttributeAdapter(dataList, getActivity());
        recyclerView.setAdapter(faultAttributeAdapter);
    }

    /**
     * A null list keeps the current rows, but the spinner is still hidden and scrolling
     * re-enabled.
     */
    private void updateNewFaultList(ArrayList<FaultDataModel> faultDataModels) {

        try {
            if (faultDataModels != null) {
                if (dataList.size() > 0) {
                    dataList.clear();
                }
                dataList.addAll(faultDataModels);

                if (faultAttributeAdapter != null) {
                    faultAttributeAdapter.notifyDataSetChanged();
                }
            }
            mCCDTProgressBar.hideProgress();
            ((SubHome) requireActivity()).leftScrollEnable();
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - updateNewFaultList - FaultAttribute", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Empties the shared list and redraws if the adapter already exists.
     */
    private void clearFaultList() {
        if (dataList.size() > 0) {
            dataList.clear();
        }

        if (faultAttributeAdapter != null) {
            faultAttributeAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Final and shared with FaultAttributeAdapter, so it is only mutated in place and never
     * replaced.
     */
    private final ArrayList<FaultDataModel> dataList = new ArrayList<>();
    private RecyclerView recyclerView;
    private CCDTProgressBar mCCDTProgressBar;
    private String attributeFromPage;
    private FaultAttributeAdapter faultAttributeAdapter;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_close:
                closeFragment();
                break;
        }
    }

    /**
     * Pops the top back-stack entry and shows the clear and reset buttons that FaultPageAdapter
     * hid before opening this screen.
     */
    private void closeFragment() {
        FragmentManager frag = requireActivity().getSupportFragmentManager();
        if (frag != null) {
            frag.popBackStack();
        }
        ((SubHome) getActivity()).clearFaultsBtn.setVisibility(View.VISIBLE);
        ((SubHome) getActivity()).resetFaultsBtn.setVisibility(View.VISIBLE);

    }
}
