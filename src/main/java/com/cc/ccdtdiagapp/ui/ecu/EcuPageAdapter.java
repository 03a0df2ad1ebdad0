/*
 * Binds EcuDataModel rows to a RecyclerView, one ecu_recyclerlayout item per entry, showing the
 * title and value on alternating background colours. The list is held by reference, so the owning
 * fragment changes it in place and then calls notifyDataSetChanged to refresh the rows.
 */
package com.cc.ccdtdiagapp.ui.ecu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.R;

import java.util.List;

public class EcuPageAdapter extends RecyclerView.Adapter<EcuPageAdapter.MyViewHolder> {
    private final List<EcuDataModel> ecuDataList;

    public EcuPageAdapter(List<EcuDataModel> ecuDataList, Context context) {
        // Stored without copying, so item count and binding always reflect the caller's current
        // list contents.
        this.ecuDataList = ecuDataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ecu_recyclerlayout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        EcuDataModel currentValue = ecuDataList.get(position);

        holder.title.setText(currentValue.getTitle());
        holder.value.setText(currentValue.getValue());

        // Each bind resets the value view's id to the row position, so a recycled view takes the
        // id of whichever row it now shows.
        holder.value.setId(position);

        // Odd positions get the darker grey and even ones the lighter grey: row 0 is light, row 1
        // dark, row 2 light.
        if ((position % 2) == 1
        ) {
            holder.panel.setBackgroundColor(Color.parseColor("#4D4F53"));
        } else {
            holder.panel.setBackgroundColor(Color.parseColor("#ADAFAF"));
        }

    }

    @Override
    public int getItemCount() {
        return ecuDataList.size();
    }

    /**
     * Views are looked up once when the holder is created and reused on every later bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView title, value;
        final LinearLayout panel;

        MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            value = view.findViewById(R.id.value);
            panel = view.findViewById(R.id.ecuLayout);
        }
    }
}
