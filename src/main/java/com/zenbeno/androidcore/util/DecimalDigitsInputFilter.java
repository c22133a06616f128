/*
 * An InputFilter that builds the text an edit would produce and checks its digit counts, then
 * accepts or refuses the whole edit.
 */
package com.zenbeno.androidcore.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting text has more than beforeZero digits before the decimal point,
 * more than afterZero after it, or a second point.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final int mBeforeZero;
    private final int mAfterZero;

    public DecimalDigitsInputFilter(int beforeZero, int afterZero) {
        mBeforeZero = beforeZero;
        mAfterZero = afterZero;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text after the edit: dest before the replaced range, then the inserted slice of
        // source, then dest after the range.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        int point = result.indexOf('.');
        int before = point < 0 ? result.length() : point;
        // Example with limits 4 and 2: "1234.567" gives point 4, before 4 and after 3, so the 7 is
        // refused. Without a point, every character counts as before.
        int after = point < 0 ? 0 : result.length() - point - 1;
        if ((point >= 0 && result.indexOf('.', point + 1) >= 0) || before > mBeforeZero || after > mAfterZero) {
            // Keeps the replaced part of dest, so a refused deletion is refused too.
            return dest.subSequence(dstart, dend);
        }
        // Returning null lets the edit through unchanged.
        return null;
    }
}
