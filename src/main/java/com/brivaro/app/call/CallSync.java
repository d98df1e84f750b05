/* PLACEHOLDER: replaced by the real class. */
package com.brivaro.app.call;

import android.content.Context;

public final class CallSync {
    public static void enqueue(Context ctx) {}
    public static void cancel(Context ctx) {}
}
