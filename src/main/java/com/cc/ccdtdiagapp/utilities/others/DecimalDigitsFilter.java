package com.cc.ccdtdiagapp.utilities.others;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class DecimalDigitsFilter implements InputFilter {
    Pattern pattern;

    public DecimalDigitsFilter(int digitsBeforeZero,int digitsAfterZero) {
        // Example: (5,3) allows up to 4 digits, an optional "." or ",", then up to 2 more digits.
        pattern = Pattern.compile("[0-9]{0,"+(digitsBeforeZero-1)+"}([.,]?[0-9]{0,"+(digitsAfterZero-1)+"})?");
    }
 
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The test runs on dest, the text before this edit. null keeps the input and "" drops it.
        if (pattern.matcher(dest).matches()){
            return null;
        } else {
            return "";
        }
    }
}
