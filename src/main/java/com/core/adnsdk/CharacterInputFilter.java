/*
 * Cuts incoming text to the room left under mMax. With ellipsis on, one kept character is given up
 * for the ellipsis, and the cut backs off one more char rather than split a surrogate pair.
 */
package com.core.adnsdk;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a text view's text to at most max characters by cutting what goes beyond. With ellipsis
 * on, a cut text ends in "\u2026" instead of its last kept character, so a cut title still reads
 * as cut.
 */
class CharacterInputFilter implements InputFilter {
    private static final String TAG = "CharacterInputFilter";
    private static final String ELLIPSIS = "\u2026";

    private final int mMax;
    private final boolean mEllipsis;

    public CharacterInputFilter(int max) {
        this(max, false);
    }

    public CharacterInputFilter(int max, boolean ellipsis) {
        mMax = max;
        mEllipsis = ellipsis;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // room left once the replaced part of dest is gone
        int keep = mMax - (dest.length() - (dend - dstart));
        if (keep >= end - start) {
            // Null tells the framework to take the source unchanged.
            return null;
        }
        if (keep <= 0) {
            // With no room left the whole input is dropped.
            return "";
        }
        if (mEllipsis) {
            keep--;
        }
        // a surrogate pair is never split
        if (keep > 0 && Character.isHighSurrogate(source.charAt(start + keep - 1))) {
            keep--;
        }
        CharSequence kept = source.subSequence(start, start + keep);
        return mEllipsis ? kept + ELLIPSIS : kept;
    }
}
