/*
 * Shows spinner rows from a fixed string array, splitting each entry into a bracketed wheel-RPM
 * part and a remainder for a second text view, with commas in the remainder turned into line
 * breaks. setSelectedItemPositionByValue maps a value back to a row index so callers can preselect
 * a row. Failures in either method are logged through FileWrite and never thrown.
 */
package com.cc.ccdtdiagapp.ui.writeconfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import org.apache.commons.lang3.StringUtils;

public class SpinnerAdapter extends BaseAdapter {
    private final String[] spinValues;
    private final LayoutInflater inflater;

    public SpinnerAdapter(Context context, String[] spinnerValues) {
        spinValues = spinnerValues;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return spinValues.length;
    }

    @Override
    public Object getItem(int position) {
        return spinValues[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the view argument is never reused.
        view = inflater.inflate(R.layout.spinner_wheelrpm, null);
        try {
            TextView txtWheel = view.findViewById(R.id.wheelRPMText);
            TextView txtKMph=view.findViewById(R.id.spinText);
            // The placeholder entry has no brackets, so it is shown as dashes over a blank line
            // and parsing is skipped.
            if(spinValues[i].equals("  --  ")){
                txtWheel.setText("  --  ");
                txtKMph.setText(" ");
                return view;
            }
            // For "[120]12,15" the first line becomes "120" and the second "12\n15". With no "]",
            // indexOf gives -1 and the remainder is the whole entry.
            String wheelRPM = StringUtils.substringBetween(spinValues[i],"[","]");
            txtWheel.setText(wheelRPM+"\n");
            String output= spinValues[i].substring(spinValues[i].indexOf("]")+1);
            if (output.contains(",")) {
                output=output.replace(",","\n");
                txtKMph.setText(output+"\n");
            } else {
                txtKMph.setText(output+"\n");
            }
            return view;
        }catch (Exception e){
            FileWrite.Log(e.getMessage()+ FileWrite.limitStackTrace(e.getStackTrace()),"Log File",
                    "Subscribe","Exception - getView - SpinnerAdapter", CCDTDiagApp.getAppContext());
        }
        return view;
    }

    public int setSelectedItemPositionByValue(String spinner_value) {
        try{
            for (int i=0;i<spinValues.length;i++){
                // Matching uses contains, so the first entry holding the value anywhere wins, even
                // if a later entry equals it more closely.
                if(spinValues[i].contains(spinner_value)){
                    return i;
                }
            }
        }catch (Exception e){
            FileWrite.Log(e.getMessage()+ FileWrite.limitStackTrace(e.getStackTrace()),"Log File",
                    "Subscribe","Exception - setSelectedItemPositionByValue - SpinnerAdapter", CCDTDiagApp.getAppContext());
        }
        // Both no match and an exception fall through to 0, which selects the first row.
        return 0;
    }
}
