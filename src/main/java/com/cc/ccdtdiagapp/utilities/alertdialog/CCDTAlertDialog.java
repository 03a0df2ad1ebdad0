/*
 * Wraps an Android Dialog in a fluent builder for a titled alert with an optional icon, a message
 * and two buttons. The constructor creates the styled Dialog and takes the default display and the
 * dialog's window. builder() then inflates the layout, binds the views into fields and sizes the
 * panel, so it must run before any setter; until then the view fields are null. Each setter
 * returns this for chaining, the click wrappers dismiss the dialog after running the caller's
 * listener, and build() finally shows it.
 */
package com.cc.ccdtdiagapp.utilities.alertdialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cc.ccdtdiagapp.R;

public class CCDTAlertDialog {

    /**
     * Read only in builder(), to size the panel relative to the screen width.
     */
    private final Display display;
    private final Dialog dialog;
    private TextView ccdtTitle, ccdtSure, ccdtCancel, ccdtSubTitle;
    private ImageView ccdtIcon;
    private final Context context;
    private LinearLayout mLinearBottom;
    /**
     * Taken from the dialog at construction and used to centre it on screen.
     */
    private final Window dialogWindow;
    private LinearLayout ccdtTitleBar;

    public CCDTAlertDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        dialog = new Dialog(context, R.style.CCDT_Dialog_Style);
        dialogWindow = dialog.getWindow();
    }

    @SuppressLint("InflateParams")
    public CCDTAlertDialog builder() {
        // Get the Layout View
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.ccdt_alert_dialog, null, false);
        LinearLayout lLayout_bg = view.findViewById(R.id.linear_dialog);
        mLinearBottom=view.findViewById(R.id.linear_bottom);
        ccdtTitleBar=view.findViewById(R.id.titleBar);
        ccdtIcon = view.findViewById(R.id.iv_icon);
        ccdtTitle = view.findViewById(R.id.ccdt_alert_title);
        ccdtSubTitle = view.findViewById(R.id.ccdt_alert_sub_title);
        ccdtSure = view.findViewById(R.id.ccdt_alert_sure);
        ccdtCancel = view.findViewById(R.id.ccdt_alert_cancel);
        dialog.setContentView(view);
        // Set Dialog width
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (display.getWidth() * 0.8), FrameLayout.LayoutParams.WRAP_CONTENT);
        lLayout_bg.setLayoutParams(params);
        //Set Dialog Gravity
        dialogWindow.setGravity(Gravity.CENTER);
        return this;
    }

    public enum Icon {Visible,Gone}

    public CCDTAlertDialog setTitleIcon(int resourceid,Icon icon) {
        // With Icon.Gone nothing changes, so the icon keeps whatever visibility the layout gives
        // it and resourceid is ignored.
        if(icon.equals(Icon.Visible)) {
            ccdtIcon.setVisibility(View.VISIBLE);
            ccdtIcon.setImageResource(resourceid);
        }
        return this;
    }

    public CCDTAlertDialog setTitle(String title) {
        ccdtTitle.setText(title);
        return this;
    }

    public CCDTAlertDialog setTitlebgcolor(int titleBarColor) {
        // titleBarColor is a color resource id resolved through the context, not a raw ARGB value.
        ccdtTitleBar.setBackgroundColor(ContextCompat.getColor(context, titleBarColor));
        return this;
    }

    /*ccdtSubTitle*/
    public CCDTAlertDialog setMessage(String message) {
        // Padding with a newline on each side leaves a blank line above and below the message
        // text.
        ccdtSubTitle.setText("\n" + message + "\n");
        return this;
    }

    public CCDTAlertDialog setPositiveBtnText(String text) {
        // An empty string leaves the layout's default label in place.
        if (!text.isEmpty())
            ccdtSure.setText(text);
        return this;
    }

    public CCDTAlertDialog OnPositiveClicked(final View.OnClickListener listener) {
        ccdtSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller's listener runs first and the dialog is dismissed only after it
                // returns, so an exception thrown by the listener leaves the dialog open.
                listener.onClick(view);
                dialog.dismiss();
            }
        });
        return this;
    }

    public CCDTAlertDialog setPositiveBtnBackground(int colorId) {
        ccdtSure.setBackgroundColor(ContextCompat.getColor(context, colorId));
        return this;
    }

    public CCDTAlertDialog setNegativeBtnText(String text) {
        if (!text.isEmpty())
            ccdtCancel.setText(text);
        return this;
    }

    public CCDTAlertDialog OnNegativeClicked(final View.OnClickListener listener) {
        ccdtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
                dialog.dismiss();
            }
        });
        return this;
    }

    public CCDTAlertDialog isCancellable(boolean Cancellable) {
        // Controls whether the back key can dismiss the dialog.
        dialog.setCancelable(Cancellable);
        return this;
    }

    public CCDTAlertDialog dismiss() {
        dialog.dismiss();
        return this;
    }

    public void build() {
        // Only shows the dialog; it relies on builder() having already set the content view.
        dialog.show();
    }

    public boolean isShowing(){
        return dialog.isShowing();
    }
}
