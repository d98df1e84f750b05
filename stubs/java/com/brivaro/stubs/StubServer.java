/*
 * STAND-IN for the app's server, which can't be had here. It serves the calls the app makes (see
 * the README) from state it keeps in memory for as long as it runs, on a free loopback port, with
 * the JDK's built-in HTTP server. The tests and the README's start run it in-process and point the
 * app at it through ApiClient's "brivaro.server" setting.
 */
package com.brivaro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubServer {

    /** An error answer: its status and the message the app shows. */
    public static class Fail extends RuntimeException {
        final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One API call as a route sees it. */
    public static class Call {
        public final Account account;
        /** The staff member signed in, or null for the owner. */
        public final JSONObject staff;
        public final String token;
        public final JSONObject body;
        public final Map<String, String> query;

        Call(Account account, JSONObject staff, String token, JSONObject body, Map<String, String> query) {
            this.account = account;
            this.staff = staff;
            this.token = token;
            this.body = body;
            this.query = query;
        }

        public int page() {
            return Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        }
    }

    public interface Route {
        JSONObject answer(Call call) throws JSONException;
    }

    /** A page or file outside the API: content type and bytes. */
    public interface Raw {
        Object[] answer(Map<String, String> query) throws IOException;
    }

    private final HttpServer http;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Boolean> open = new LinkedHashMap<>();
    private final Map<String, Raw> pages = new LinkedHashMap<>();
    public final List<Account> accounts = new CopyOnWriteArrayList<>();
    /** Every API call received, as "METHOD path", in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        new AuthApi(this);
        new WaApi(this);
        new WebApi(this);
        new GrowApi(this);
        new PostsApi(this);
        new HomeApi(this);
        new AutomationApi(this);
        new CallsApi(this);
        new DeviceApi(this);
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The site root the app is pointed at. */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    /** An API call that needs a valid token. */
    public void route(String method, String path, Route r) {
        routes.put(method + " " + path, r);
    }

    /** An API call that needs no token. */
    public void openRoute(String method, String path, Route r) {
        route(method, path, r);
        open.put(method + " " + path, true);
    }

    /** A page or file outside the API, served at the site root. */
    public void page(String path, Raw r) {
        pages.put(path, r);
    }

    public Account accountByToken(String token) {
        for (Account a : accounts) if (a.tokens.containsKey(token)) return a;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/", "");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        try {
            if (pages.containsKey(path)) {
                Object[] res = pages.get(path).answer(query);
                send(ex, 200, (String) res[0], (byte[]) res[1]);
                return;
            }
            if (!path.startsWith("api/")) throw new Fail(404, "Not found");
            String key = ex.getRequestMethod() + " " + path.substring(4);
            received.add(key);
            Route r = routes.get(key);
            if (r == null) throw new Fail(404, "Not found");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            Account a = token == null ? null : accountByToken(token);
            if (a == null && !open.containsKey(key)) throw new Fail(401, "Please log in again");
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject staff = a == null ? null : a.tokens.get(token);
            JSONObject res = r.answer(new Call(a, staff == Account.OWNER ? null : staff, token, body, query));
            send(ex, 200, "application/json", res.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            sendError(ex, f.status, f.getMessage());
        } catch (JSONException | RuntimeException e) {
            sendError(ex, 400, "Bad request: " + e.getMessage());
        }
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        String json = "{\"message\":" + JSONObject.quote(message) + "}";
        send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
