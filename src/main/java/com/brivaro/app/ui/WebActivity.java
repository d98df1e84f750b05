/* PLACEHOLDER: replaced by the real class. */
package com.brivaro.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity {
    public static Intent intent(Context ctx, String url, String title) { throw new UnsupportedOperationException(); }
    public static void openMagic(Activity a, String path, String title) { throw new UnsupportedOperationException(); }
}
