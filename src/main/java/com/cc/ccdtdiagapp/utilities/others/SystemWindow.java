/*
 * Lays an Activity's content out behind the system bars and then compensates for it. One method
 * paints the status bar area black with an added view, and the other pads a chosen view by the
 * system bar and display cutout insets.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class SystemWindow {
    Activity activity;

    public SystemWindow(Activity activity) {
        this.activity = activity;
    }

    public void makeStatusBarBlack() {

        // Turning off decor fitting lets content draw under the status and navigation bars, which
        // is why the black cover view and inset padding are needed.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        Window window = activity.getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        // Black view covering the status bar area
        View view = new View(activity);
        // The height comes from getStatusBarHeight, so the cover is 0 pixels tall when the
        // platform dimension is missing.
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(),
                Gravity.TOP));
        view.setBackgroundColor(Color.BLACK);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        decorView.addView(view);
    }

    private int getStatusBarHeight() {
        // Looks up the platform "status_bar_height" dimension by name; getIdentifier returns 0
        // when none exists.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public void setInsights(int id){
        View view = activity.findViewById(id);

        // Padding is recomputed each time insets are dispatched to the view; returning the insets
        // unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets statusBarsInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            DisplayCutoutCompat cutout = windowInsets.getDisplayCutout();

            int top = statusBarsInset.top;
            int bottom = statusBarsInset.bottom;
            int left = statusBarsInset.left;
            int right = statusBarsInset.right;

            // With a cutout, each side takes the larger of the bar and safe insets, e.g. a bar top
            // of 24 and a cutout top of 80 give 80; bottom padding drops to 0.
            if (cutout != null) {
                top = Math.max(top, cutout.getSafeInsetTop());
                left = Math.max(left, cutout.getSafeInsetLeft());
                right = Math.max(right, cutout.getSafeInsetRight());
                bottom = 0;
            }
            v.setPadding(left, top, right, bottom);
            return windowInsets;
        });
    }
}
