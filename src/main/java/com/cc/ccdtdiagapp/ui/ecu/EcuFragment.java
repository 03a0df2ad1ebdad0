/*
 * Shows one ECU page as a scrolling list of title/value rows. On the Car page titled EPS, it also
 * offers a button that runs an EPS calibration write. onCreateView reads the page name and title
 * from the arguments and builds the RecyclerView over a single list, which the broadcast receiver
 * refills whenever an "ECU" broadcast arrives. The receiver is registered in onResume and removed
 * in onPause, so rows only update while the fragment is resumed. The write button first stops the
 * subscription, then either sends the write or resubscribes the EPS page, depending on the user's
 * answer.
 */
package com.cc.ccdtdiagapp.ui.ecu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Objects;

public class EcuFragment extends Fragment {
    private View view;
    private RecyclerView recyclerView;
    private FloatingActionButton fabEPSWrite;
    private String page;
    private EcuPageAdapter ecuPageAdapter;
    /**
     * Handed to the adapter by reference in initRecyclerView. The receiver clears and refills this
     * same list, so the adapter sees the new rows after notifyDataSetChanged; that is why the list
     * is final and never reassigned.
     */
    private final ArrayList<EcuDataModel> dataList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ecu, container, false);

        recyclerView = view.findViewById(R.id.ecuRecycler);
        fabEPSWrite =  view.findViewById(R.id.fab_eps_write);

        Bundle args = getArguments();
        // Without arguments, page stays null and the button keeps the visibility set in the
        // layout.
        if (args != null) {
            page = args.getString("pageName");
            try {
                String title = args.getString("title");

                // The page name is compared ignoring case, but the title must be exactly "EPS". A
                // missing page or title throws here, and the catch hides the button; the click
                // handler is only installed when the button is shown.
                if (page.equalsIgnoreCase("Car") && title.equals("EPS")) {
                    fabEPSWrite.setVisibility(View.VISIBLE);
                    initFabWriteWarn();
                } else {
                    fabEPSWrite.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                FileWrite.Log("" + e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onCreateView - EcuFragment", CCDTDiagApp.getAppContext());
                fabEPSWrite.setVisibility(View.GONE);
            }
        }

        // Runs even when no arguments were given, so the list is set up and stays empty until the
        // first ECU broadcast.
        initRecyclerView();

        return view;
    }

    private final BroadcastReceiver mEcuMessageReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            try {
                // A broadcast without an action throws here and is logged by the catch below.
                switch (Objects.requireNonNull(intent.getAction())) {
                    case "ECU":
                        // The extra is cast unchecked to a list of EcuDataModel rows.
                        ArrayList<EcuDataModel> ecuDataList = (ArrayList<EcuDataModel>) intent.getSerializableExtra("responseBytes");
                        // The old rows are dropped first, so each broadcast replaces the whole
                        // list rather than adding to it.
                        if (dataList.size() > 0) {
                            dataList.clear();
                        }
                        // A null extra leaves the list empty, as an empty reply does.
                        if (ecuDataList != null)
                            dataList.addAll(ecuDataList);
                        // The refresh is skipped when initRecyclerView failed to create the
                        // adapter.
                        if (ecuPageAdapter != null) {
                            ecuPageAdapter.notifyDataSetChanged();
                        }
                        ((SubHome) requireActivity()).leftScrollEnable();
                        break;
                    case "ResponseFailure":
                        // On a failed response, left scrolling is re-enabled only when the
                        // activity reports that its buttons are not clickable. getActivity returns
                        // null once the fragment is detached, and that case ends in the catch
                        // below.
                        boolean clickshow  =  ((SubHome)getActivity()).checkForClickableOfButtons();
                        if (!clickshow){
                            ((SubHome)getActivity()).leftScrollEnable();
                        }
                        break;
                }
            } catch (Exception e) {
                FileWrite.Log("" + e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - mEcuMessageReceiver - EcuFragment", CCDTDiagApp.getAppContext());
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered on the application context's local broadcast manager and matched by the
        // unregister in onPause; broadcasts sent while the fragment is paused are not delivered to
        // it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ECU");
        intentFilter.addAction("ResponseFailure");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mEcuMessageReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mEcuMessageReceiver);
    }

    /**
     * Errors here are logged and leave the list without an adapter, which the receiver handles by
     * checking for null.
     */
    private void initRecyclerView() {
        try {
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            ecuPageAdapter = new EcuPageAdapter(dataList, getActivity());
            recyclerView.setAdapter(ecuPageAdapter);
        } catch (Exception e) {
            FileWrite.Log("" + e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - initRecyclerView - EcuFragment", CCDTDiagApp.getAppContext());
        }
    }

    private void initFabWriteWarn() {
        fabEPSWrite.setOnClickListener(view -> {
            // The subscription is stopped before the dialog appears, so live values stop arriving
            // while the user decides. The dialog cannot be cancelled, so one of its two buttons
            // must be pressed.
            AppUtility.sendUnsubscribeRequest();
            new CCDTAlertDialog(requireContext()).builder()
                    .setTitle(requireActivity().getResources().getString(R.string.warning))
                    .setMessage("EPS Calibration \n\nAre Front Tires Centered ?")
                    .setNegativeBtnText(getResources().getString(R.string.no))
                    .setPositiveBtnBackground(R.color.red)
                    .setPositiveBtnText(getResources().getString(R.string.yes))
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.red)
                    .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                    .OnPositiveClicked(view1 -> {
                        try {
                            // The two lists are paired by index: "EPS Command Zero" gets value 1
                            // and "VCM NV Memory Write" gets value 1. The item count sent is
                            // datavalue's size, here 2.
                            ArrayList<Object> datavalue = new ArrayList<>();
                            ArrayList<Object> payloaddata = new ArrayList<>();
                            datavalue.add(1);
                            datavalue.add(1);
                            payloaddata.add("EPS Command Zero");
                            payloaddata.add("VCM NV Memory Write");
                            // A failure while sending the write shows a short toast. The outer
                            // catch logs anything thrown while building the lists.
                            try {
                                createWriteRequest(datavalue, payloaddata, "EPS");
                            } catch (Exception e) {
                                Log.e("CCDT:", "Write Not Successful --->" + e);
                                Toast.makeText(CCDTDiagApp.getAppContext(), " Write Not successful  ", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            FileWrite.Log("" + e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                        }
                    })
                    .OnNegativeClicked(view12 -> {
                        // Declining resubscribes the EPS page at AppConstant.PERIODICITY and sends
                        // the request, restarting the stream that was stopped on click.
                        RequestParams.getRequestParams(requireContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "EPS", AppConstant.PERIODICITY);
                        AppUtility.sendRequestToService(requireContext());
                    })
                    .build();
        });
    }

    private void createWriteRequest(ArrayList<Object> Value, ArrayList<Object> PayLoadValue, String pageName) {
        // The page name is stored under "ResponseFor" before the service is started. The request
        // takes its session from the "SessionID" preference, uses Value's size as the count (2 for
        // the EPS write) and passes an empty byte array.
        PrefManager.setStringDefaults("ResponseFor", pageName, CCDTDiagApp.getAppContext());
        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.WRITE_REQUEST_COMMAND_ID,
                1,
                PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()),
                0,
                0,
                Value.size(),
                PayLoadValue,
                Value,
                new byte[0],
                "Subscribe",
                "Write Request");
    }
}
