/*
 * Shows a list of GraphParamModel rows, each as a checkbox labelled with the parameter name, and
 * records which names the user checks. Clicks update checkedItems, which getCheckedItems hands
 * out. Each bind reads that list back to set the checkbox, falling back to the model's checked
 * flag only while the list is empty.
 */
package com.cc.ccdtdiagapp.ui.graph;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import java.util.ArrayList;

public class GraphParamAdapter extends ArrayAdapter {

    Context mContext;
    /**
     * Holds checked labels, compared by text, so two rows with the same name share one state.
     */
    ArrayList<String> checkedItems = new ArrayList<>();

    private static class ViewHolder {
        CheckBox checkBox;
    }

    /**
     * Elements must be GraphParamModel, because getItem casts them.
     */
    private ArrayList dataSet;

    public GraphParamAdapter(ArrayList dataSet, Context mContext) {
        super(mContext, R.layout.config_param_items, dataSet);
        this.dataSet = dataSet;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public GraphParamModel getItem(int position) {
        return (GraphParamModel) dataSet.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The ViewHolder caches the checkbox in the view's tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.config_param_items, parent, false);
            viewHolder.checkBox = convertView.findViewById(R.id.graphParamCheckbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            GraphParamModel item = getItem(position);
            viewHolder.checkBox.setText(item.paramName);
            // Once any name is in checkedItems, that list alone decides every row. With models A
            // (checked) and B (unchecked), and the user checking B, A then shows unchecked.
            if (checkedItems.size() > 0) {
                boolean isInCheckedItems = false;
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.get(i).equals(item.paramName)) {
                        isInCheckedItems = true;
                    }
                }
                if (isInCheckedItems) {
                    viewHolder.checkBox.setChecked(true);
                } else {
                    viewHolder.checkBox.setChecked(false);
                }
            } else {
                viewHolder.checkBox.setChecked(item.checked);
            }


            // The listener is replaced on each bind, so it acts on the row's current label. It
            // reads isChecked after the click has toggled it, then adds or removes that label; the
            // model's checked flag is never updated.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.checkBox.isChecked() && !checkedItems.contains(viewHolder.checkBox.getText().toString())) {
                        checkedItems.add(viewHolder.checkBox.getText().toString());
                    } else if (checkedItems.contains(viewHolder.checkBox.getText().toString())) {
                        checkedItems.remove(viewHolder.checkBox.getText().toString());
                    }
                }
            });
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - getView - GraphParamAdapter", CCDTDiagApp.getAppContext());
        }
        return convertView;
    }

    /**
     * Hands out the adapter's own list, so changes made by the caller alter what the rows show.
     */
    public ArrayList<String> getCheckedItems() {
        return checkedItems;
    }
}
