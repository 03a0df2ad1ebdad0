/*
 * Fragment that lists write-configuration items in a RecyclerView and hands every action to a
 * WritePagePresenter. When AppConstant.CARTYPE is "Invalid" it only shows a blocking warning
 * dialog and never creates the presenter or the list. Otherwise it wires the views, creates the
 * presenter, loads JSON data and asks for the config data. The presenter pushes items back through
 * updateRecyclerView into dataList, which the adapter shares. onResume and onPause register and
 * unregister the presenter only for a valid car type, and the four buttons route through onClick
 * to presenter calls.
 */
package com.cc.ccdtdiagapp.ui.writeconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.model.WritePageItem;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.presenter.WritePagePresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WriteConfig extends Fragment implements WritePagePresenter.View, View.OnClickListener {
    /**
     * Final and passed by reference to WritePageAdapter, so updates change this list in place
     * instead of replacing it.
     */
    private final ArrayList<WritePageItem> dataList = new ArrayList<>();
    private WritePagePresenter writePagePresenter;
    View view;
    private WritePageAdapter writePageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_write_config,container,false);
        try {
            // In the invalid case the presenter stays null, which is why onResume and onPause
            // repeat this check.
            if(AppConstant.CARTYPE.equals("Invalid")){
                showInvalidBatteryType();
            }else {
                // The adapter is built before the presenter exists, so items the presenter
                // delivers through updateRecyclerView have an adapter to be shown by.
                initViews(view);
                writePagePresenter = new WritePagePresenter(this, getActivity());
                // JSON data is loaded before the first updateWriteConfigData call.
                writePagePresenter.getDataFromJson(requireContext());
                writePagePresenter.updateWriteConfigData(requireContext(), false,null);
            }
        }catch (Exception e) {
            FileWrite.Log(e.getMessage()+ FileWrite.limitStackTrace(e.getStackTrace()),"Log File",
                    "Subscribe","Exception - onCreateView - WriteConfig", CCDTDiagApp.getAppContext());
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without this guard, the invalid path would call registerIntent on a null presenter and
        // throw NullPointerException.
        if(!AppConstant.CARTYPE.equals("Invalid")) {
            writePagePresenter.registerIntent(getContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters with the activity, while onResume registers with getContext.
        if(!AppConstant.CARTYPE.equals("Invalid")) {
            writePagePresenter.unRegisterIntent(getActivity());
        }
    }

    @Override
    public void updateRecyclerView(List<WritePageItem> writePageItems) {
        // The list is cleared before requireNonNull runs, so a null argument throws and leaves the
        // list empty, and the adapter is not notified.
        if(dataList.size()>0){
            dataList.clear();
        }
        dataList.addAll(Objects.requireNonNull(writePageItems));
        // The adapter is null if RecyclerView setup in initViews failed.
        if(null!= writePageAdapter){
            writePageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both progress callbacks do nothing.
     */
    @Override
    public void showProgressBar() {

    }

    @Override
    public void hideProgressBar() {

    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id; any other id is ignored.
        int id=view.getId();
        try {
            if (id == R.id.btnGet_write) {
                writePagePresenter.sendReadRequest(requireContext());
            } else if (id == R.id.btnUpdateAll_write) {
                writePagePresenter.writeSelectedValues(requireContext());
                // The keyboard is hidden after the write request is sent.
                CCDTDiagApp.hideKeyboard(requireActivity());
            } else if (id == R.id.btnSaveCFG_write) {
                writePagePresenter.saveAllConfigData();
            } else if (id == R.id.btnLoadCFG_write) {
                writePagePresenter.loadAllConfigData(requireContext());
            }
        }catch (Exception e) {
            FileWrite.Log(e.getMessage()+ FileWrite.limitStackTrace(e.getStackTrace()),"Log File",
                    "Subscribe","Exception - onClick - WriteConfig", CCDTDiagApp.getAppContext());
        }
    }

    private void initViews(View view) {
        // Looks up through the fragment's view field; the only caller passes that same view.
        RecyclerView recyclerWrite=this.view.findViewById(R.id.recyclerWritePage);
        try {
            recyclerWrite.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerWrite.setItemAnimator(new DefaultItemAnimator());
            writePageAdapter = new WritePageAdapter(dataList, getActivity());
            recyclerWrite.setAdapter(writePageAdapter);
        }catch (Exception e) {
            FileWrite.Log(e.getMessage()+ FileWrite.limitStackTrace(e.getStackTrace()),"Log File",
                    "Subscribe","Exception - initViews - WriteConfig", CCDTDiagApp.getAppContext());
        }
        // Buttons are wired outside the try, so they still respond if RecyclerView setup fails.
        Button btnGetOneWrite=view.findViewById(R.id.btnGet_write);
        Button btnUpdateAll=view.findViewById(R.id.btnUpdateAll_write);
        Button btnSaveConfig=view.findViewById(R.id.btnSaveCFG_write);
        Button btnLoadConfig=view.findViewById(R.id.btnLoadCFG_write);
        btnGetOneWrite.setOnClickListener(this);
        btnSaveConfig.setOnClickListener(this);
        btnUpdateAll.setOnClickListener(this);
        btnLoadConfig.setOnClickListener(this);
    }
    private void showInvalidBatteryType(){
        // The dialog cannot be cancelled, so its positive button, which calls onBackPressed, is
        // the only way off this screen.
        new CCDTAlertDialog(requireContext()).builder()
                .setTitle(requireActivity().getResources().getString(R.string.warning))
                .setMessage(requireActivity().getResources().getString(R.string.invalid_car_type_write))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(requireActivity().getResources().getString(R.string.ok))
                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked(v -> requireActivity().onBackPressed())
                .build();
    }
}
