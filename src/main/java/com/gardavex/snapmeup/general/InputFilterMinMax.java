package com.gardavex.snapmeup.general;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a number field within [min, max]: an edit is accepted only when the text it would leave
 * parses to an int in that range.
 */
public class InputFilterMinMax implements InputFilter {

    private int min;
    private int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text after the edit: dest with [dstart, dend) replaced by source[start, end)
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length()).toString();

        try {
            // parseInt accepts a leading sign. Text too long for an int does not parse and is
            // refused.
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null; // accept the edit as it is
            }
        } catch (NumberFormatException e) {
            // Not a number, rejected below
        }

        // An empty string drops the typed text, so dest stays as it was. Deleting the last digit
        // leaves "", which does not parse, so that deletion is refused too.
        return "";
    }
}
