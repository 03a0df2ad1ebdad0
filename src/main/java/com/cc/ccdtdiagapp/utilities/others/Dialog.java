/*
 * Shows a blocking message dialog and runs short 200 ms view animations for a floating button and
 * the views it reveals. init puts a view in the hidden, shifted-down state, showIn slides and
 * fades it up into place, and showOut reverses that and sets the view GONE when done. rotateFab
 * turns the button between 0 and 135 degrees and returns the flag it was given, so the caller can
 * keep that state.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class Dialog {

    /**
     * Common dialog
     *
     * @param message dialog message
     */
    public static void createMessageDialog(Activity activity, String message) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setTitle("");
        dlg.setMessage(message);
        dlg.setCancelable(false);
        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Each OK press advances the shared request sequence and resets upgradeStatus to
                // NONE; the dialog cannot be dismissed any other way.
                AppConstant.Request_Major_Seq++;
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
            }
        });
        dlg.show();
    }

    public static boolean rotateFab(final View v, boolean rotate) {
        v.animate().setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        }).rotation(rotate ? 135f : 0f);
        return rotate;
    }

    public static void showIn(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.setTranslationY(v.getHeight());
        // Setting a listener here replaces the one showOut may have left on the view's shared
        // animator. Because of that, an interrupted hide no longer sets the view GONE after it has
        // been shown again.
        v.animate().setDuration(200).translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        }).alpha(1f).start();
    }

    public static void showOut(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(1f);
        v.setTranslationY(0);
        v.animate().setDuration(200).translationY(v.getHeight()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
                super.onAnimationEnd(animation);
            }
        }).alpha(0f).start();
    }

    public static void init(final View v) {
        v.setVisibility(View.GONE);
        v.setTranslationY(v.getHeight());
        v.setAlpha(0f);
    }
}
