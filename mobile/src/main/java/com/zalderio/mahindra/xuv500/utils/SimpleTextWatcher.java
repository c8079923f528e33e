package com.zalderio.mahindra.xuv500.utils;

import android.text.TextWatcher;

/**
 * A {@link TextWatcher} whose before and on-change callbacks do nothing, so a caller only
 * overrides {@link TextWatcher#afterTextChanged(android.text.Editable)}.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    /**
     * Does nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Does nothing.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
