/*
 * One background run at a time (WorkManager's unique work) that uploads the calls the phone's call
 * log holds beyond Session's baseline and carries out what the server answers: an SMS through the
 * SIM, a WhatsApp message queued for WaAutoSend or offered as a one-tap notification. What the
 * server sends itself does not come back. Each outcome goes back to the server's log entry.
 */
package com.brivaro.app.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.telephony.SmsManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;
import com.brivaro.app.Session;
import com.brivaro.app.util.Notify;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

public final class CallSync extends Worker {

    private static final String WORK = "call_sync";
    /** Call-log types 1..3 as the server names them; other types get no message. */
    private static final String[] TYPES = {null, "incoming", "outgoing", "missed"};

    public CallSync(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    /** A run after the one under way, if any, so a call that just ended is always read. */
    public static void enqueue(Context ctx) {
        WorkManager.getInstance(ctx).enqueueUniqueWork(WORK, ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.from(CallSync.class));
    }

    public static void cancel(Context ctx) {
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK);
    }

    @NonNull @Override public Result doWork() {
        Context ctx = getApplicationContext();
        Session s = new Session(ctx);
        if (!s.isLoggedIn()) return Result.success();
        long last = s.getLastCallTs();
        // The first run only marks where this account starts: older calls get no message.
        if (last == 0) {
            s.setLastCallTs(System.currentTimeMillis());
            return Result.success();
        }
        JSONArray calls = new JSONArray();
        long newest = last;
        try (Cursor c = ctx.getContentResolver().query(Calls.CONTENT_URI,
                new String[]{Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.DATE, Calls.DURATION},
                Calls.DATE + " > ?", new String[]{String.valueOf(last)}, Calls.DATE + " ASC")) {
            while (c != null && c.moveToNext()) {
                newest = Math.max(newest, c.getLong(3));
                int type = c.getInt(2);
                if (type < 1 || type > 3) continue;
                calls.put(new JSONObject().put("phone", c.getString(0)).put("name", c.getString(1))
                        .put("call_type", TYPES[type]).put("ts", c.getLong(3)).put("duration", c.getLong(4)));
            }
        } catch (JSONException e) {
            return Result.failure();
        }
        if (calls.length() == 0) {
            s.setLastCallTs(newest);
            return Result.success();
        }
        // The baseline moves only once the server has the calls; a failure leaves them for the
        // next run.
        long upTo = newest;
        CountDownLatch done = new CountDownLatch(1);
        try {
            ApiClient.post(ctx, "calls", new JSONObject().put("calls", calls), new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject res) {
                    s.setLastCallTs(upTo);
                    JSONArray actions = res.optJSONArray("actions");
                    for (int i = 0; actions != null && i < actions.length(); i++) {
                        carryOut(ctx, s, actions.optJSONObject(i));
                    }
                    // One turn per sync for the first queued WhatsApp chat; the service opens the rest.
                    WaAutoSend.kick(ctx);
                    done.countDown();
                }

                @Override public void onError(ApiException e) {
                    done.countDown();
                }
            });
            done.await();
        } catch (JSONException | InterruptedException e) {
            return Result.failure();
        }
        return Result.success();
    }

    private static void carryOut(Context ctx, Session s, JSONObject a) {
        String phone = a.optString("phone"), text = a.optString("message");
        // WhatsApp wants the number with its country code.
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() == 10) digits = "91" + digits;
        int logId = a.optInt("log_id");
        String status;
        if ("device_sms".equals(a.optString("channel"))) {
            status = "skipped";
            if (s.isSimSmsEnabled() && ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    SmsManager.getDefault().sendTextMessage(phone, null, text, null, null);
                    status = "sent";
                } catch (RuntimeException e) {
                    status = "failed";
                }
            }
        } else if ("device_auto".equals(a.optString("mode"))) {
            // The entry stays queued until WaAutoSend reports it sent, or failed after three tries.
            WaAutoSend.enqueue(ctx, digits, text, "calls/result", String.valueOf(logId), 3);
            return;
        } else {
            // Sent only when the notification was posted (none without the permission, Android 13+).
            status = Notify.whatsApp(ctx, a.optString("name").isEmpty() ? phone : a.optString("name"), text,
                    "https://wa.me/" + digits + "?text=" + Uri.encode(text)) ? "sent" : "skipped";
        }
        try {
            ApiClient.post(ctx, "calls/result", new JSONObject().put("log_id", logId).put("status", status),
                    new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject res) {}
                        @Override public void onError(ApiException e) {}
                    });
        } catch (JSONException ignored) {
        }
    }
}
