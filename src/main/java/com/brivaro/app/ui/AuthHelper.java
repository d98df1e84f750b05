/*
 * What login and register do with the server's answer: keep the session and enter the app; and
 * what ending the session does.
 */
package com.brivaro.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brivaro.app.Session;
import com.brivaro.app.call.CallMonitorService;
import com.brivaro.app.call.CallSync;

import org.json.JSONObject;

public final class AuthHelper {

    private AuthHelper() {}

    /** Stores token and user, starts the call monitor when it is switched on, and opens MainActivity as a new task. */
    public static void complete(Activity a, JSONObject res) {
        Session s = new Session(a);
        s.login(res.optString("token", ""), res.optJSONObject("user"));
        if (s.isBackgroundServiceEnabled()) CallMonitorService.start(a);
        Intent i = new Intent(a, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a.startActivity(i);
        a.finish();
    }

    /**
     * Ends the session on this phone (log out, or a 401): clears it, stops the call monitor and
     * sync through the application context, and opens login from ctx as a new task.
     */
    public static void signOut(Context ctx) {
        Context app = ctx.getApplicationContext();
        new Session(app).clear();
        CallMonitorService.stop(app);
        CallSync.cancel(app);
        Intent i = new Intent(ctx, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes the current task, so Back cannot return to the
        // signed-in screens.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(i);
    }

    /** The phone's name as the server lists it among the account's devices. */
    public static String deviceName() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        return model.startsWith(maker) ? model : (maker + " " + model).trim();
    }
}
