/*
 * Shows and hides one shared modal spinner dialog: getInstance lazily creates the shared object,
 * showProgress builds an untitled, transparent, non-cancelable dialog on first use and shows it,
 * and hideProgress dismisses and discards it so the next show rebuilds it. Exceptions from either
 * step are written to the log file instead of propagating.
 */
package com.cc.ccdtdiagapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

public class CCDTProgressBar {

    public static CCDTProgressBar mCCDTProgressBar = null;
    public Dialog mDialog;

    public static CCDTProgressBar getInstance() {
        if (mCCDTProgressBar == null) {
            mCCDTProgressBar = new CCDTProgressBar();
        }
        return mCCDTProgressBar;
    }

    public void showProgress(Context context) {
        try {
            // An existing dialog is reused as is, so the context passed to later calls is ignored
            // until hideProgress clears it.
            if (mDialog == null) {
                mDialog = new Dialog(context);
                View v = LayoutInflater.from(context).inflate(R.layout.transparent_progress, null);
                mDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                // Title removal must be requested before setContentView, or Android throws.
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(v);
                mDialog.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                mDialog.setCancelable(false);
            }
            mDialog.show();
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()),
                    "Log File", "Subscribe", "Exception - showProgress - CCDTProgressBar",
                    CCDTDiagApp.getAppContext());
        }
    }

    public void hideProgress() {
        try {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()),
                    "Log File", "Subscribe", "Exception - hideProgress - CCDTProgressBar",
                    CCDTDiagApp.getAppContext());
        }
    }

}
