package com.cc.ccdtdiagapp.utilities.others;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class DecimalDigitsFilter implements InputFilter {
    Pattern pattern;

    public DecimalDigitsFilter(int digitsBeforeZero,int digitsAfterZero) {
        // Example: (5,3) allows up to 5 digits, an optional "." or ",", then up to 3 more digits.
        pattern = Pattern.compile("[0-9]{0,"+digitsBeforeZero+"}([.,]?[0-9]{0,"+digitsAfterZero+"})?");
    }
 
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The test runs on the text this edit would give. setText, as when a saved value is
        // loaded, passes an empty dest and is kept as it is. null keeps the input and "" drops it.
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
        if (dest.length() == 0 || pattern.matcher(result).matches()){
            return null;
        } else {
            return "";
        }
    }
}
