/* PLACEHOLDER: replaced by the real class. */
package com.brivaro.app.call;

import android.content.Context;

public final class WaAutoSend {
    public static boolean isServiceEnabled(Context ctx) { throw new UnsupportedOperationException(); }
    public static boolean isInstalled(Context ctx, String pkg) { throw new UnsupportedOperationException(); }
    public static String whatsAppPackage(Context ctx) { throw new UnsupportedOperationException(); }
    public static void setWhatsAppPackage(Context ctx, String pkg) { throw new UnsupportedOperationException(); }
    public static int pending(Context ctx) { throw new UnsupportedOperationException(); }
    public static void clearQueue(Context ctx) { throw new UnsupportedOperationException(); }
    public static void enqueue(Context ctx, String phone, String text, String a, String b, int c) { throw new UnsupportedOperationException(); }
    public static void kick(Context ctx) { throw new UnsupportedOperationException(); }
}
