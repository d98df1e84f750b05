/* PLACEHOLDER: replaced by the real class. */
package com.brivaro.app.call;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class CallMonitorService extends Service {
    public static void start(Context ctx) {}
    public static void stop(Context ctx) {}
    @Override public IBinder onBind(Intent i) { return null; }
}
