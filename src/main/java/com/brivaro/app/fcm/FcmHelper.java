/*
 * Sends this device's push token to the server once per login: Session keeps the token and whether
 * it went out; a failure leaves it unsent for the next sync.
 */
package com.brivaro.app.fcm;

import android.content.Context;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;
import com.brivaro.app.Session;

import org.json.JSONException;
import org.json.JSONObject;

public final class FcmHelper {

    private FcmHelper() {}

    public static void sync(Context ctx) {
        Session s = new Session(ctx);
        String token = s.getFcmToken();
        if (!s.isLoggedIn() || token == null || s.isFcmSent()) return;
        try {
            ApiClient.post(ctx, "device/token", new JSONObject().put("token", token), new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject res) {
                    // A newer token stored meanwhile stays unsent.
                    if (token.equals(s.getFcmToken())) s.setFcmSent(true);
                }

                @Override public void onError(ApiException e) {}
            });
        } catch (JSONException ignored) {
        }
    }
}
