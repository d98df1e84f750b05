/* PLACEHOLDER: replaced by the real class. */
package com.brivaro.app.fcm;

import android.content.Context;

public final class FcmHelper {
    public static void sync(Context ctx) {}
}
