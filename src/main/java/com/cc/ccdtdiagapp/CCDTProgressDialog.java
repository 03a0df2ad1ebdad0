/*
 * Shows and manages one horizontal progress dialog that asks for confirmation before cancelling.
 * showProgress builds a non-cancelable dialog whose Cancel button opens a Yes/Cancel alert. Yes
 * stores cancelClicked as "true" in PrefManager, resets FileWrite.downloadStatus to NONE and
 * reports true to the listener. The other choice stores "false", reports false and shows the
 * progress dialog again. Callers drive the dialog through updateProgress and setMessage and close
 * it with hideProgress.
 */
package com.cc.ccdtdiagapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

/**
 * Process-wide holder for one horizontal progress dialog. The dialog field is static, so each
 * showProgress closes and replaces the previous dialog.
 */
public class CCDTProgressDialog{
    /**
     * This is a custom progress dialog.
     */
    private static ProgressDialog mDialog;
    /**
     * Created lazily on the first getInstance call, with no locking.
     */
    private static CCDTProgressDialog mCCDTProgressDialog = null;
    private boolean isShowing = false;
    private ProgressDialogListener pListener;

    public interface ProgressDialogListener {
        void OnClicked(boolean result);
    }

    public static CCDTProgressDialog getInstance() {
        if (null == mCCDTProgressDialog) {
            mCCDTProgressDialog = new CCDTProgressDialog();
        }
        return mCCDTProgressDialog;
    }

    public void setMessage(String msg) {
        if (null != mDialog) {
            mDialog.setMessage(msg);
        }
    }

    /**
     * Works only while a dialog exists, because the toast takes its context from mDialog.
     */
    public void showToast(String msg) {
        Toast.makeText(mDialog.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void showProgress(final Context context, String message, int maxProgress,
                             final String title, final String cancelMsg) {
        // Closing any earlier dialog first keeps just one progress dialog on screen.
        hideProgress();
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(message);
        mDialog.setIndeterminate(false);
        mDialog.setMax(maxProgress);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back presses and taps outside the dialog cannot close it; the Cancel button flow below
        // is the only way out for the user.
        mDialog.setCancelable(false);
        setButton(context,title,cancelMsg);
        mDialog.show();
        isShowing = true;
    }

    public void updateProgress(int arg) {
        if (mDialog != null) {
            mDialog.setProgress(arg);
        }
    }

    /**
     * Invoke this method to set onClicklisteners for positive and negative button clicks.
     */
    public void setOnClickListener(ProgressDialogListener pListener) {
        // The listener must be set before the user answers the cancel alert, because both choices
        // call pListener directly.
        this.pListener = pListener;
    }

    /**
     * Method to add the Cancel button to progress dialog.
     */
    private void setButton(final Context context, final String title, final String cancelMsg) {
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                (dialog, which) -> {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(title);
                    alert.setMessage(cancelMsg);
                    alert.setCancelable(false);
                    alert.setPositiveButton("Yes", (dialog1, which1) -> {
                        PrefManager.setStringDefaults("cancelClicked", "true",
                                CCDTDiagApp.getAppContext());
                        FileWrite.downloadStatus = FileWrite.DOWNLOAD_STATE.NONE;
                        pListener.OnClicked(true);
                    });
                    alert.setNegativeButton("Cancel", (dialog12, which12) -> {
                        PrefManager.setStringDefaults("cancelClicked", "false",
                                CCDTDiagApp.getAppContext());
                        pListener.OnClicked(false);
                        // Dialog buttons close their dialog on click, so pressing Cancel hid the
                        // progress dialog; showing it again resumes it, unless hideProgress has
                        // cleared mDialog in the meantime.
                        if(mDialog!= null){
                            mDialog.show();
                        }
                    });
                    alert.show();
                });
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void hideProgress() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // Reset even when no dialog exists, so isShowing is false after every hideProgress call.
        isShowing = false;
    }
}
