/*
 * Renders fault lists in one of four page modes chosen by the page string: List All, List Reset,
 * Active and Snap Shot. It opens a detail fragment when a row is tapped. The mode decides the
 * column weights in the view holder, which fields are bound and how rows are coloured. A tap hides
 * SubHome's clear and reset buttons and adds either a FaultSnapshot or a FaultAttribute fragment
 * over R.id.frameLayoutHead. The fragment in R.id.centerinside is hidden and the transaction is
 * added to the back stack.
 */
package com.cc.ccdtdiagapp.ui.faults;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import java.util.List;

public class FaultPageAdapter extends RecyclerView.Adapter<FaultPageAdapter.MyViewHolder> {
    private List<FaultDataModel> faultsList;
    private String page;
    /**
     * Must be a SubHome, because it is cast for the buttons and the fragment manager.
     */
    private Context context;

    public FaultPageAdapter(List<FaultDataModel> faultsList, String page, Context context) {
        this.faultsList = faultsList;
        this.page = page;
        this.context = context;
    }

    @NonNull
    @Override
    public FaultPageAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        @SuppressWarnings("UnnecessaryLocalVariable") Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.fault_recyclerlayout, parent, false);
        return new MyViewHolder(contactView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull FaultPageAdapter.MyViewHolder holder, int position) {
        try {
            FaultDataModel faultData = faultsList.get(position);

            String bgClr;
            // A page value matching no case binds no text, but the row still gets the click
            // listener below.
            switch (page){
                case "List All":
                case "List Reset":
                    holder.ecu.setText(faultData.getEcuName());
                    holder.dtc.setText("" + faultData.getDtcCode());
                    holder.desc.setText(faultData.getFaultDescription());
                    holder.countTotal.setText("" + faultData.getFaultCountTotal());
                    holder.sinceReset.setText("" + faultData.getFaultCountSinceReset());
                    holder.severity.setText(faultData.getFaultSeverity());
                    int textColor;
                    // In the list modes, colour follows the active flag rather than the position:
                    // active rows get #ADAFAF with red text, inactive rows get #4D4F53 with white
                    // text.
                    if (faultData.isActiveFault()){
                        bgClr = "#ADAFAF";
                        textColor = Color.RED;
                        holder.panel.setBackgroundColor(Color.parseColor(bgClr));
                    }else {
                        bgClr = "#4D4F53";
                        textColor = Color.WHITE;
                        holder.panel.setBackgroundColor(Color.parseColor(bgClr));
                    }
                    // Set on every bind because holders are recycled, so a row would otherwise
                    // keep the previous row's text colour.
                    holder.ecu.setTextColor(textColor);
                    holder.dtc.setTextColor(textColor);
                    holder.desc.setTextColor(textColor);
                    holder.countTotal.setTextColor(textColor);
                    holder.sinceReset.setTextColor(textColor);
                    holder.severity.setTextColor(textColor);
                    break;
                case "Active":
                    // Active rows are striped by position instead: odd positions are dark and even
                    // positions are light.
                    if (position % 2 == 1) {
                        bgClr = "#4D4F53";
                        holder.itemView.setBackgroundColor(Color.parseColor(bgClr));

                    } else {
                        bgClr = "#ADAFAF";
                        holder.itemView.setBackgroundColor(Color.parseColor(bgClr));
                    }
                    holder.ecu.setText(faultData.getEcuName());
                    holder.dtc.setText("" + faultData.getDtcCode());
                    holder.desc.setText(faultData.getFaultDescription());
                    holder.severity.setText(faultData.getFaultSeverity());
                    break;
                case "Snap Shot":
                    if (position % 2 == 1) {
                        bgClr = "#4D4F53";
                        holder.itemView.setBackgroundColor(Color.parseColor(bgClr));

                    } else {
                        bgClr = "#ADAFAF";
                        holder.itemView.setBackgroundColor(Color.parseColor(bgClr));
                    }
                    // As in FaultAttributeAdapter, the description goes in the ecu column and the
                    // ECU name in the desc column.
                    holder.ecu.setText(faultData.getFaultDescription());
                    holder.dtc.setText("" + faultData.getDtcCode());
                    holder.desc.setText(faultData.getEcuName());
                    break;
            }

            // The listener captures this bind's position and faultData, so it acts on the row as
            // it was when bound.
            holder.panel.setOnClickListener(v -> {

                if (page.equals("Snap Shot")) {
                    // Snapshot ids are one-based: the row at position 0 requests id 1.
                    int sendReqFor = position + 1;
                    // Rows whose ECU name is "Vehicle Time" open nothing when tapped.
                    if (!faultData.getEcuName().equals("Vehicle Time")) {
                        ((SubHome) context).clearFaultsBtn.setVisibility(View.INVISIBLE);
                        ((SubHome) context).resetFaultsBtn.setVisibility(View.INVISIBLE);
                        loadFragment(new FaultSnapshot(), "", "", "", "", R.id.frameLayoutHead, true, sendReqFor, "Snapshot_Attribute");
                    }
                } else {
                    ((SubHome) context).clearFaultsBtn.setVisibility(View.INVISIBLE);
                    ((SubHome) context).resetFaultsBtn.setVisibility(View.INVISIBLE);
                    // The request id is parsed from the dtc column text, which in these modes
                    // holds the decimal dtcCode; for example, text "1234" requests id 1234.
                    loadFragment(new FaultAttribute(), faultData.getEcuName(), faultData.getFaultDescription(), faultData.getFaultSeverity(), faultData.getDtcCode() + "", R.id.frameLayoutHead, true, Integer.parseInt(holder.dtc.getText().toString()), "Fault_Attribute");
                }
            });
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - onBindViewHolder - FaultFragment", CCDTDiagApp.getAppContext());
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView ecu;
        TextView dtc;
        TextView desc;
        TextView countTotal;
        TextView sinceReset;
        TextView severity;
        LinearLayout panel;

        MyViewHolder(View itemView) {
            super(itemView);
            ecu = itemView.findViewById(R.id.ecu);
            dtc = itemView.findViewById(R.id.dtccode);
            desc = itemView.findViewById(R.id.description);
            countTotal = itemView.findViewById(R.id.counttotal);
            sinceReset = itemView.findViewById(R.id.countreset);
            severity = itemView.findViewById(R.id.severity);
            panel = itemView.findViewById(R.id.rowPanel);

            // List All and List Reset keep the weights from the layout XML.
            if (page.equals("Active")) {
                ecu.setLayoutParams(setParams(ecu, 0.8f));
                dtc.setLayoutParams(setParams(dtc, 0.4f));
                desc.setLayoutParams(setParams(desc, 2.4f));
                countTotal.setLayoutParams(setParams(countTotal, 0f));
                sinceReset.setLayoutParams(setParams(sinceReset, 0f));
                severity.setLayoutParams(setParams(severity, 0.4f));
                // Weights 0.8 + 0.4 + 2.4 + 0.4 add up to 4, matching the weight sum, so the
                // description gets 60% of the row width.
                panel.setWeightSum(4);

            } else if (page.equals("Snap Shot")) {
                // Weights 1 and 1 out of 2 split the row in half between the ecu and desc columns.
                ecu.setLayoutParams(setParams(ecu, 1.0f));
                dtc.setLayoutParams(setParams(dtc, 0f));
                desc.setLayoutParams(setParams(desc, 1f));
                countTotal.setLayoutParams(setParams(countTotal, 0f));
                sinceReset.setLayoutParams(setParams(sinceReset, 0f));
                severity.setLayoutParams(setParams(severity, 0f));
                panel.setWeightSum(2);
            }

        }
    }

    private LinearLayout.LayoutParams setParams(TextView tvv, float v) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvv.getLayoutParams();
        layoutParams.weight = v;
        return layoutParams;
    }

    /**
     * The bundle keys match what FaultAttribute reads; page is passed along so the detail screen
     * knows which tab to reopen, and responseFor becomes the fragment tag.
     */
    private void loadFragment(Fragment fragment, String ecupass, String description, String severityPass, String dtcCodepass, int layoutID, Boolean status, int sendReqFor, String responseFor) {
        FragmentTransaction ft = ((SubHome) context).getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("ecu", ecupass);
        bundle.putString("description", description);
        bundle.putString("severity", severityPass);
        bundle.putString("dtccode", dtcCodepass);
        bundle.putString("page", page);
        bundle.putInt("sendReqFor", sendReqFor);
        fragment.setArguments(bundle);
        ft.add(layoutID, fragment, responseFor);
        // Hiding instead of replacing keeps the list fragment's views, so they reappear when the
        // back stack is popped.
        ft.hide(((SubHome) context).getSupportFragmentManager().findFragmentById(R.id.centerinside));

        // Without the back-stack entry, popBackStack in FaultAttribute would have nothing to undo.
        if (status) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    @Override
    public int getItemCount() {
        // Returns 0 if the list size cannot be read.
        int count = 0;
        try {
            count = faultsList.size();
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - getItemCount - FaultFragment", CCDTDiagApp.getAppContext());
        }
        return count;
    }
}
