/*
 * Keeps the login token, the user profile as JSON text, two device toggles, a call-log timestamp
 * and push-token state in one private preferences file, read again on every getter call. login and
 * clear reset different sets of keys. login zeroes the call baseline and the sent flag. clear
 * drops the token, the profile and the sent flag, but keeps the toggles, the baseline and the push
 * token. setFcmToken, isFcmSent and setFcmSent together track whether the stored token still has
 * to be sent.
 */
package com.brivaro.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** Token, user profile and app preferences persisted in one prefs file. */
public class Session {

    private static final String PREFS = "brivaro_session";
    private static final String K_TOKEN = "token";
    private static final String K_USER = "user";
    private static final String K_SIM_SMS = "sim_sms";
    private static final String K_BG = "bg_service";
    private static final String K_LAST_CALL = "last_call_ts";
    private static final String K_FCM = "fcm_token";
    private static final String K_FCM_SENT = "fcm_sent";

    private final SharedPreferences prefs;

    public Session(Context ctx) {
        // The application context is used, so the passed Context is not kept.
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() { return getToken() != null; }

    public String getToken() {
        String t = prefs.getString(K_TOKEN, null);
        // An empty stored token counts as absent, so isLoggedIn is false for "" as well as for a
        // missing key.
        return (t == null || t.isEmpty()) ? null : t;
    }

    public void login(String token, JSONObject user) {
        prefs.edit()
                .putString(K_TOKEN, token)
                .putString(K_USER, user != null ? user.toString() : "{}")
                // New account on this phone: reset the call-log baseline.
                .putLong(K_LAST_CALL, 0)
                // Re-send this device's FCM token for the new account.
                .putBoolean(K_FCM_SENT, false)
                .apply();
    }

    public void saveUser(JSONObject user) {
        // A null user is ignored here and the old profile stays, whereas login stores "{}" for
        // null.
        if (user != null) prefs.edit().putString(K_USER, user.toString()).apply();
    }

    public JSONObject getUser() {
        // Unparseable stored text gives an empty object, so userField returns "" and isStaff
        // returns false instead of throwing.
        try { return new JSONObject(prefs.getString(K_USER, "{}")); }
        catch (JSONException e) { return new JSONObject(); }
    }

    public String userField(String key) { return getUser().optString(key, ""); }

    /** Staff sessions carry a "staff" object in the stored user profile. */
    public boolean isStaff() { return getUser().optJSONObject("staff") != null; }
    public String staffName() {
        JSONObject s = getUser().optJSONObject("staff");
        return s != null ? s.optString("name", "") : "";
    }

    public void clear() {
        // Device settings, the call-log baseline and the FCM token survive logout.
        prefs.edit().remove(K_TOKEN).remove(K_USER).remove(K_FCM_SENT).apply();
    }

    // --- device settings (stored locally) ---

    /** Default ON. */
    public boolean isSimSmsEnabled()         { return prefs.getBoolean(K_SIM_SMS, true); }
    public void setSimSmsEnabled(boolean on) { prefs.edit().putBoolean(K_SIM_SMS, on).apply(); }

    /** OFF by default. */
    public boolean isBackgroundServiceEnabled()         { return prefs.getBoolean(K_BG, false); }
    public void setBackgroundServiceEnabled(boolean on) { prefs.edit().putBoolean(K_BG, on).apply(); }

    // --- call-monitor bookkeeping ---

    /** Timestamp (epoch ms) of newest call-log entry already processed. 0 = not baselined yet. */
    public long getLastCallTs()        { return prefs.getLong(K_LAST_CALL, 0); }
    public void setLastCallTs(long ts) { prefs.edit().putLong(K_LAST_CALL, ts).apply(); }

    // --- FCM token bookkeeping ---

    public String getFcmToken() { return prefs.getString(K_FCM, null); }

    /** Store a (possibly new) token and mark it unsent. */
    public void setFcmToken(String token) {
        // Every call clears the sent flag, even when the token is unchanged, so the token is sent
        // again.
        prefs.edit().putString(K_FCM, token).putBoolean(K_FCM_SENT, false).apply();
    }

    /**
     * Defaults to false, so a missing key is treated as not yet sent.
     */
    public boolean isFcmSent()         { return prefs.getBoolean(K_FCM_SENT, false); }
    public void setFcmSent(boolean v)  { prefs.edit().putBoolean(K_FCM_SENT, v).apply(); }
}
