/*
 * The background monitor behind the profile switch: a foreground service on the monitor channel
 * that watches the phone state and queues a CallSync each time a call ends.
 */
package com.brivaro.app.call;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brivaro.app.App;
import com.brivaro.app.R;

public class CallMonitorService extends Service {

    private TelephonyManager telephony;
    private final PhoneStateListener listener = new PhoneStateListener() {
        private int last = TelephonyManager.CALL_STATE_IDLE;

        @Override public void onCallStateChanged(int state, String number) {
            if (state == TelephonyManager.CALL_STATE_IDLE && last != state) {
                CallSync.enqueue(CallMonitorService.this);
            }
            last = state;
        }
    };

    public static void start(Context ctx) {
        ContextCompat.startForegroundService(ctx, new Intent(ctx, CallMonitorService.class));
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, CallMonitorService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        startForeground(1, new NotificationCompat.Builder(this, App.CH_MONITOR)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.monitor_notif_title))
                .setContentText(getString(R.string.monitor_notif_text))
                .setOngoing(true)
                .build());
        telephony = getSystemService(TelephonyManager.class);
        telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override public void onDestroy() {
        telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) {
        return null;
    }
}
