/*
 * Wraps the EditText's current hint in size and colour spans covering its whole length, then sets
 * it back as the hint.
 */
package com.obvifen.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

/**
 * Restyles an EditText's hint (set beforehand) in its own colour and size, independent of the
 * typed text's style.
 */
public class EditTextHighlighter {
    private final EditText editText;
    private final int color;
    /**
     * Passed to AbsoluteSizeSpan with dip true, so it is applied in density-independent pixels.
     */
    private final int sizeSp;

    public EditTextHighlighter(EditText editText, int color, int sizeSp) {
        this.editText = editText;
        this.color = color;
        this.sizeSp = sizeSp;
    }

    /**
     * Must be called after every setHint, because a plain hint set later replaces the styled one.
     */
    public void highlight() {
        CharSequence hint = editText.getHint();
        // With no hint there is nothing to restyle.
        if (hint == null) {
            return;
        }
        SpannableString styled = new SpannableString(hint);
        // Exclusive-exclusive spans cover exactly the hint's characters, from 0 to its length.
        styled.setSpan(new AbsoluteSizeSpan(sizeSp, true), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styled.setSpan(new ForegroundColorSpan(color), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setHint(styled);
    }
}
