/*
 * Talks to the app's server. Requests run on a background pool and every answer comes back on the
 * main thread. The server address is the system property "brivaro.server" (the site root; the API
 * lives under "api/" there). The session token goes with each request as a bearer token. A non-2xx
 * answer becomes an ApiException with the server's "message"; a 401 for a logged-in user also
 * ends the session as log out does and returns to the login screen.
 */
package com.brivaro.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brivaro.app.ui.AuthHelper;
import com.brivaro.app.util.Ui;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiClient {

    /** Where the server is; the README names this setting. */
    public static final String SERVER_PROPERTY = "brivaro.server";
    private static final String DEFAULT_SERVER = "http://localhost:8080/";

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onSuccess(JSONObject res);
        void onError(ApiException e);
    }

    private ApiClient() {}

    /** Absolute URL of a page of the web site, e.g. "privacy.php". */
    public static String web(String path) {
        String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        return (server.endsWith("/") ? server : server + "/") + path;
    }

    public static void get(Context ctx, String path, Callback cb) {
        call(ctx, "GET", path, null, cb);
    }

    public static void post(Context ctx, String path, JSONObject body, Callback cb) {
        call(ctx, "POST", path, body, cb);
    }

    /** POST with an explicit token and nothing done with the answer (logout after clear). */
    public static void fireAndForget(Context ctx, String path, String token) {
        POOL.execute(() -> {
            try {
                request("POST", path, new JSONObject(), token);
            } catch (IOException | JSONException ignored) {
            }
        });
    }

    private static void call(Context ctx, String method, String path, JSONObject body, Callback cb) {
        Context app = ctx.getApplicationContext();
        Session session = new Session(app);
        String token = session.getToken();
        POOL.execute(() -> {
            Result res;
            try {
                res = request(method, path, body, token);
            } catch (IOException | JSONException e) {
                ApiException err = new ApiException(app.getString(R.string.err_network));
                MAIN.post(() -> cb.onError(err));
                return;
            }
            MAIN.post(() -> {
                if (res.code >= 200 && res.code < 300) {
                    cb.onSuccess(res.json);
                    return;
                }
                String msg = res.json.optString("message", "");
                if (res.code == 401 && token != null && session.isLoggedIn()) {
                    msg = app.getString(R.string.session_expired);
                    Ui.toast(app, msg);
                    AuthHelper.signOut(app);
                }
                cb.onError(new ApiException(msg.isEmpty() ? app.getString(R.string.err_generic) : msg));
            });
        });
    }

    private static final class Result {
        final int code;
        final JSONObject json;

        Result(int code, JSONObject json) {
            this.code = code;
            this.json = json;
        }
    }

    private static Result request(String method, String path, JSONObject body, String token)
            throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(web("api/" + path)).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : read(in);
            JSONObject json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            return new Result(code, json);
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = s.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
