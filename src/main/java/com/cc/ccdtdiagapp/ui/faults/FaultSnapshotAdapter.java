/*
 * Turns FaultDataModel entries into rows of fault_recyclerlayout. Rows alternate between two
 * background colours by position. An entry whose DTC code is not -1 fills four weighted columns
 * (ECU, code, description, severity), with red text for active faults and white text otherwise. An
 * entry with code -1 uses two columns and swaps its fields, putting the description under the ECU
 * column and the ECU name under the description column. The two count columns always get weight 0.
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

public class FaultSnapshotAdapter extends RecyclerView.Adapter<FaultSnapshotAdapter.MyViewHolder> {
    /**
     * This is the caller's list, not a copy; the fragment changes it and then calls
     * notifyDataSetChanged.
     */
    private List<FaultDataModel> faultsList;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView ecu, dtc, desc, countTotal, sinceReset, severity;
        LinearLayout panel;

        MyViewHolder(View view) {
            super(view);
            ecu = view.findViewById(R.id.ecu);
            dtc = view.findViewById(R.id.dtccode);
            desc = view.findViewById(R.id.description);
            countTotal = view.findViewById(R.id.counttotal);
            sinceReset = view.findViewById(R.id.countreset);
            severity = view.findViewById(R.id.severity);
            panel = view.findViewById(R.id.rowPanel);
        }
    }

    /**
     * title is accepted but not stored or used.
     */
    public FaultSnapshotAdapter(List<FaultDataModel> fault, String title, Context mContext) {
        faultsList = fault;
        context = mContext;

    }

    @Override
    public @NonNull
    FaultSnapshotAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fault_recyclerlayout, parent, false);
        return new FaultSnapshotAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull FaultSnapshotAdapter.MyViewHolder holder, int position) {
        try {
            FaultDataModel faults = faultsList.get(position);
            // Odd positions get the first colour and even ones the second, so positions 0, 1, 2
            // give light, dark, light stripes.
            if (position % 2 == 1)
                holder.itemView.setBackgroundColor(Color.parseColor("#4D4F53"));
            else
                holder.itemView.setBackgroundColor(Color.parseColor("#ADAFAF"));
            // A code of -1 switches the row to the two-column form; every other value, including
            // 0, uses the four-column form.
            if (faults.getDtcCode() != -1) {
                // Weights 0.4 + 0.8 + 2.4 + 0 + 0 + 0.4 add up to 4.0, which matches
                // setWeightSum(4f) below.
                holder.ecu.setLayoutParams(setParams(holder.ecu, 0.4f));
                holder.dtc.setLayoutParams(setParams(holder.dtc, 0.8f));
                holder.desc.setLayoutParams(setParams(holder.desc, 2.4f));
                holder.countTotal.setLayoutParams(setParams(holder.countTotal, 0f));
                holder.sinceReset.setLayoutParams(setParams(holder.sinceReset, 0f));
                holder.severity.setLayoutParams(setParams(holder.severity, 0.4f));
                holder.panel.setWeightSum(4f);
                holder.ecu.setText(faults.getEcuName());
                holder.dtc.setText(String.valueOf(faults.getDtcCode()));
                holder.desc.setText(faults.getFaultDescription());
                holder.severity.setText(faults.getFaultSeverity());
                // Both branches set every colour because holders are recycled; without the white
                // reset, a row reused after an active fault would stay red.
                if (faults.isActiveFault) {
                    holder.ecu.setTextColor(context.getResources().getColor(R.color.red));
                    holder.dtc.setTextColor(context.getResources().getColor(R.color.red));
                    holder.desc.setTextColor(context.getResources().getColor(R.color.red));
                    holder.severity.setTextColor(context.getResources().getColor(R.color.red));
                } else {
                    holder.ecu.setTextColor(context.getResources().getColor(R.color.white));
                    holder.dtc.setTextColor(context.getResources().getColor(R.color.white));
                    holder.desc.setTextColor(context.getResources().getColor(R.color.white));
                    holder.severity.setTextColor(context.getResources().getColor(R.color.white));
                }
            } else {
                // Weights 1.0 + 0 + 1.0 + 0 + 0 + 0 add up to 2.0, which matches setWeightSum(2f);
                // the dtc and severity texts are not cleared, and they only lose their weight
                // share.
                holder.ecu.setLayoutParams(setParams(holder.ecu, 1.0f));
                holder.dtc.setLayoutParams(setParams(holder.dtc, 0f));
                holder.desc.setLayoutParams(setParams(holder.desc, 1.0f));
                holder.countTotal.setLayoutParams(setParams(holder.countTotal, 0f));
                holder.sinceReset.setLayoutParams(setParams(holder.sinceReset, 0f));
                holder.severity.setLayoutParams(setParams(holder.severity, 0f));
                holder.panel.setWeightSum(2f);
                holder.ecu.setText(faults.getFaultDescription());
                holder.desc.setText(faults.getEcuName());
                holder.ecu.setTextColor(context.getResources().getColor(R.color.white));
                holder.desc.setTextColor(context.getResources().getColor(R.color.white));
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onBindViewHolder - FaultSnapshotAdapter", CCDTDiagApp.getAppContext());
        }
    }

    /*** This method is used to set param view
     */
    private LinearLayout.LayoutParams setParams(TextView keyValue, float weight) {
        // The view's own LayoutParams object is changed in place and returned; if the parent is
        // not a LinearLayout, the cast throws and onBindViewHolder's catch logs it.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keyValue.getLayoutParams();
        params.weight = weight;
        return params;
    }

    @Override
    public int getItemCount() {
        try {
            // A null list throws here, is logged, and the count falls back to 0.
            return faultsList.size();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - getItemCount - FaultSnapshotAdapter", CCDTDiagApp.getAppContext());
        }
        return 0;
    }

}
