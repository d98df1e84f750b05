/*
 * A TextWatcher that runs one action after every change of the text.
 */
package com.brivaro.app.ui.main;

import android.text.Editable;
import android.text.TextWatcher;

class SimpleWatcher implements TextWatcher {

    private final Runnable onChange;

    SimpleWatcher(Runnable onChange) {
        this.onChange = onChange;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override public void afterTextChanged(Editable s) {
        onChange.run();
    }
}
