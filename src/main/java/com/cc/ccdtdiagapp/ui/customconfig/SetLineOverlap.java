/*
 * Squeezes a line to zero height, or gives it its height back, by editing the font metrics that
 * layout passes to chooseHeight.
 */
package com.cc.ccdtdiagapp.ui.customconfig;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Keeps a "name:\nvalue" row on one line. With overlap the line takes no height, so the next
 * line is drawn over it; without, the line gets back the height that the overlapping span took.
 */
public class SetLineOverlap implements LineHeightSpan {
    private static int originalBottom, originalDescent;
    private final boolean overlap;

    public SetLineOverlap(boolean overlap) {
        this.overlap = overlap;
    }

    /**
     * For example, top -20 and bottom 6 (26 pixels) become 0 high. The saved values are static and
     * shared, so a non-overlap span must run after an overlap one or it restores zeros.
     */
    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        if (overlap) {
            originalBottom = fm.bottom;
            originalDescent = fm.descent;
            fm.bottom = fm.top;
            fm.descent = fm.ascent;
        } else {
            fm.bottom = originalBottom;
            fm.descent = originalDescent;
        }
    }
}
