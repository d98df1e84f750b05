/*
 * Sends WhatsApp messages from this phone. Messages wait in a queue kept in SharedPreferences (a
 * JSON array, oldest first), so they survive the app being stopped. kick opens the chosen WhatsApp
 * on the first queued message's chat with its text filled in. This class is also the accessibility
 * service of R.xml.wa_auto_send_service: when that chat is on screen (WhatsApp's input holds the
 * queued text) it presses WhatsApp's send button, drops the message, reports it if the caller asked
 * for that, and kicks the next one.
 */
package com.brivaro.app.call;

import android.accessibilityservice.AccessibilityService;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaAutoSend extends AccessibilityService {

    private static final String PREFS = "wa_auto_send";
    private static final String K_QUEUE = "queue";
    private static final String K_PKG = "package";
    /** WhatsApp, then WhatsApp Business: the order whatsAppPackage falls back in. */
    private static final String[] PACKAGES = {"com.whatsapp", "com.whatsapp.w4b"};

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray queue(Context ctx) {
        try { return new JSONArray(prefs(ctx).getString(K_QUEUE, "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }

    private static void save(Context ctx, JSONArray q) {
        prefs(ctx).edit().putString(K_QUEUE, q.toString()).apply();
    }

    /**
     * Queues one message to go out from this phone; {@link #kick} starts sending.
     *
     * @param phone  the number with country code (non-digits are dropped)
     * @param report API path the outcome is posted to, as {"log_id": logId, "status": "sent"} once the
     *               send button was pressed, or "failed" when its tries ran out; "" reports nothing
     * @param logId  the server's id of the log entry this message belongs to, sent back as "log_id"
     * @param tries  how many times kick may open this chat before the message is dropped as failed
     *               (the number is not on WhatsApp, say); 0 = no limit
     */
    public static synchronized void enqueue(Context ctx, String phone, String text,
                                            String report, String logId, int tries) {
        JSONArray q = queue(ctx);
        try {
            q.put(new JSONObject().put("phone", phone.replaceAll("\\D", "")).put("text", text)
                    .put("report", report).put("id", logId).put("tries", tries));
        } catch (JSONException ignored) {}
        save(ctx, q);
    }

    public static int pending(Context ctx) {
        return queue(ctx).length();
    }

    public static void clearQueue(Context ctx) {
        prefs(ctx).edit().remove(K_QUEUE).apply();
    }

    public static boolean isInstalled(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The chosen WhatsApp if it is installed, else whichever is installed, else null. */
    public static String whatsAppPackage(Context ctx) {
        String chosen = prefs(ctx).getString(K_PKG, null);
        if (chosen != null && isInstalled(ctx, chosen)) return chosen;
        for (String p : PACKAGES) if (isInstalled(ctx, p)) return p;
        return null;
    }

    public static void setWhatsAppPackage(Context ctx, String pkg) {
        prefs(ctx).edit().putString(K_PKG, pkg).apply();
    }

    /** Whether this service is switched on in the system's accessibility settings. */
    public static boolean isServiceEnabled(Context ctx) {
        String on = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (on == null) return false;
        ComponentName me = new ComponentName(ctx, WaAutoSend.class);
        for (String s : on.split(":")) if (me.equals(ComponentName.unflattenFromString(s))) return true;
        return false;
    }

    /** Opens WhatsApp on the first queued message's chat with the text filled in. */
    public static synchronized void kick(Context ctx) {
        JSONArray q = queue(ctx);
        JSONObject m = q.optJSONObject(0);
        String pkg = whatsAppPackage(ctx);
        if (m == null || pkg == null) return;
        // tries counts down to -1, which marks them used up (0 stays "no limit").
        int tries = m.optInt("tries");
        if (tries < 0) {
            done(ctx, "failed");
            kick(ctx);
            return;
        }
        if (tries > 0) {
            try { m.put("tries", tries == 1 ? -1 : tries - 1); } catch (JSONException ignored) {}
            save(ctx, q);
        }
        Uri chat = Uri.parse("https://api.whatsapp.com/send?phone=" + m.optString("phone")
                + "&text=" + Uri.encode(m.optString("text")));
        Intent i = new Intent(Intent.ACTION_VIEW, chat).setPackage(pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx.startActivity(i); } catch (ActivityNotFoundException ignored) {}
    }

    /** Drops the first queued message and posts its outcome where its caller asked. */
    private static synchronized void done(Context ctx, String status) {
        JSONArray q = queue(ctx);
        JSONObject m = q.optJSONObject(0);
        if (m == null) return;
        q.remove(0);
        save(ctx, q);
        if (m.optString("report").isEmpty()) return;
        JSONObject body = new JSONObject();
        try { body.put("log_id", m.optString("id")).put("status", status); } catch (JSONException ignored) {}
        ApiClient.post(ctx, m.optString("report"), body, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject res) {}
            @Override public void onError(ApiException e) {}
        });
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        JSONObject m = queue(this).optJSONObject(0);
        String pkg = whatsAppPackage(this);
        if (m == null || pkg == null || !pkg.equals(String.valueOf(event.getPackageName()))) return;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        AccessibilityNodeInfo entry = find(root, pkg + ":id/entry");
        AccessibilityNodeInfo send = find(root, pkg + ":id/send");
        // Only the queued message's chat holds its text in the input; any other screen is left alone.
        if (entry == null || send == null || entry.getText() == null
                || !entry.getText().toString().trim().equals(m.optString("text").trim())) return;
        if (send.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
            done(this, "sent");
            kick(this);
        }
    }

    private static AccessibilityNodeInfo find(AccessibilityNodeInfo n, String viewId) {
        if (n == null) return null;
        if (viewId.equals(n.getViewIdResourceName())) return n;
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo f = find(n.getChild(i), viewId);
            if (f != null) return f;
        }
        return null;
    }

    @Override
    public void onInterrupt() {}
}
