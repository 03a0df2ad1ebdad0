/*
 * Rejects an edit unless the whole text it would leave parses as an int within the two bounds,
 * which may be given in either order.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        // Non-numeric bounds throw NumberFormatException out of the constructor.
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Replace the part of the destination that is being edited with the new input
            String newVal = dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            int input = Integer.parseInt(newVal);
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        // A deletion also ends here when it leaves unparsable or out-of-range text, and "" then
        // still removes the range, so deletions are never blocked. With bounds 1 and 12, typing
        // "13" drops the "3".
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
