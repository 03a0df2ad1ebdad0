/*
 * Binds FaultDataModel rows into the shared fault_recyclerlayout row for the fault attribute
 * screen. Only two columns carry text: the ecu view receives the fault description and the desc
 * view receives the ECU name. The other columns are given zero layout weight. Row backgrounds
 * alternate between two greys by position.
 */
package com.cc.ccdtdiagapp.ui.faults;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import java.util.List;

public class FaultAttributeAdapter extends RecyclerView.Adapter<FaultAttributeAdapter.MyViewHolder> {
    /**
     * Holds the caller's list reference, so changes the owner makes to that list appear after
     * notifyDataSetChanged.
     */
    private final List<FaultDataModel> faultsList;

    public FaultAttributeAdapter(List<FaultDataModel> faultsList, Context context) {
        this.faultsList = faultsList;
    }

    @NonNull
    @Override
    public FaultAttributeAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.fault_recyclerlayout, parent, false);
        return new MyViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(@NonNull FaultAttributeAdapter.MyViewHolder holder, int position) {

        try {
            FaultDataModel faultData = faultsList.get(position);

            String bgClr;
            // Stripes by position: position 0 gets #ADAFAF, position 1 gets #4D4F53, position 2
            // gets #ADAFAF again, and so on.
            if (position % 2 == 1) {
                bgClr = "#4D4F53";
                holder.itemView.setBackgroundColor(Color.parseColor(bgClr));

            } else {
                bgClr = "#ADAFAF";
                holder.itemView.setBackgroundColor(Color.parseColor(bgClr));
            }

            holder.ecu.setText(faultData.getFaultDescription());
            holder.desc.setText(faultData.getEcuName());

        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - onBindViewHolder - FaultAttributeAdapter", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Caches the row's views and fixes column widths once per created holder, not on every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        final TextView ecu;
        final TextView dtc;
        final TextView desc;
        final TextView countTotal;
        final TextView sinceReset;
        final TextView severity;
        final LinearLayout panel;

        MyViewHolder(View itemView) {
            super(itemView);
            ecu = itemView.findViewById(R.id.ecu);
            dtc = itemView.findViewById(R.id.dtccode);
            desc = itemView.findViewById(R.id.description);
            countTotal = itemView.findViewById(R.id.counttotal);
            sinceReset = itemView.findViewById(R.id.countreset);
            severity = itemView.findViewById(R.id.severity);
            panel = itemView.findViewById(R.id.rowPanel);

            // Weights 1 for ecu and 1 for desc out of a sum of 2 give each of them half the row
            // width; the zero-weight columns take no extra space.
            ecu.setLayoutParams(setParams(ecu, 1.0f));
            dtc.setLayoutParams(setParams(dtc, 0f));
            desc.setLayoutParams(setParams(desc, 1f));
            countTotal.setLayoutParams(setParams(countTotal, 0f));
            sinceReset.setLayoutParams(setParams(sinceReset, 0f));
            severity.setLayoutParams(setParams(severity, 0f));
            panel.setWeightSum(2);
        }
    }

    /**
     * Changes the view's existing LayoutParams in place and returns the same object; the cast
     * requires the view's parent to be a LinearLayout.
     */
    private LinearLayout.LayoutParams setParams(TextView tvv, float v) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvv.getLayoutParams();
        layoutParams.weight = v;
        return layoutParams;
    }

    @Override
    public int getItemCount() {
        // Falls back to 0 rows if reading the list size throws.
        int count = 0;
        try {
            count = faultsList.size();
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - getItemCount - FaultAttributeAdapter", CCDTDiagApp.getAppContext());
        }
        return count;
    }
}
