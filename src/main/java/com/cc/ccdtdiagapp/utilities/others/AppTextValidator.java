/*
 * Adapts Android's TextWatcher so a subclass writes only validate, which runs after every edit of
 * the watched TextView with that view's current text.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public  abstract  class  AppTextValidator implements TextWatcher {

    private final TextView textView;

    public AppTextValidator(TextView textView){
        this.textView = textView;
    }

    public abstract void validate(TextView textView,String str);

    /**
     * Reads the text from the stored view rather than the Editable passed in, and the two empty
     * final callbacks below keep subclasses from hooking the earlier stages.
     */
    @Override
    final public void afterTextChanged(Editable s) {
        String str = this.textView.getText().toString();
        validate(textView,str);
    }

    @Override
    final  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    final  public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
