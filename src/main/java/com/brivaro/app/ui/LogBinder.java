/* PLACEHOLDER: replaced by the real class. */
package com.brivaro.app.ui;

import android.view.View;

import org.json.JSONObject;

public final class LogBinder {
    public static void bind(View row, JSONObject entry) { throw new UnsupportedOperationException(); }
}
