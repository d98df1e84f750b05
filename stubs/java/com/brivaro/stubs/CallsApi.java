/*
 * Part of the STAND-IN server (see StubServer): the calls the phone uploads after they end, with
 * the account's automation applied to each (a log entry per message, and the messages the phone
 * must send itself in the answer), and the outcome the phone reports for them.
 */
package com.brivaro.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class CallsApi {

    private final StubServer server;

    CallsApi(StubServer server) {
        this.server = server;
        server.route("POST", "calls", this::upload);
        server.route("POST", "calls/result", this::result);
    }

    private synchronized JSONObject upload(StubServer.Call c) throws JSONException {
        Account a = c.account;
        AutomationApi.Settings auto = AutomationApi.of(a);
        String waMode = WaApi.state(a).mode;
        JSONArray calls = c.body.getJSONArray("calls"), actions = new JSONArray();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            JSONObject rule = rule(auto, call.getString("call_type"));
            if (!auto.enabled || rule == null) continue;
            String phone = call.getString("phone"), name = call.optString("name", "");
            boolean cooling = recent(a, phone, auto.cooldownHours);
            String channel = rule.getString("channel");
            String message = rule.getString("message").replace("{name}", name)
                    .replace("{business}", a.businessName)
                    .replace("{card_link}", server.url() + "card.php?id=" + a.id)
                    .replace("{review_link}", server.url() + "r.php?id=" + a.id);
            for (String ch : "both".equals(channel) ? new String[]{"whatsapp", "sms"} : new String[]{channel}) {
                // Server SMS and the WhatsApp gateway go out from here; the rest is the phone's.
                boolean phoneSends = "device_sms".equals(ch) || "whatsapp".equals(ch) && !"gateway".equals(waMode);
                JSONObject entry = new JSONObject().put("id", a.logs.size() + 1).put("name", name)
                        .put("phone", phone).put("call_type", call.getString("call_type")).put("channel", ch)
                        .put("status", cooling ? "skipped" : phoneSends ? "queued"
                                : !"whatsapp".equals(ch) || WaApi.send(WaApi.state(a)) ? "sent" : "failed")
                        .put("message", message).put("created_at", now());
                a.logs.add(entry);
                if (!cooling && phoneSends) {
                    actions.put(new JSONObject().put("log_id", entry.get("id")).put("phone", phone)
                            .put("name", name).put("call_type", entry.get("call_type")).put("channel", ch)
                            .put("mode", waMode).put("message", message));
                }
            }
        }
        return new JSONObject().put("actions", actions);
    }

    private JSONObject result(StubServer.Call c) throws JSONException {
        for (JSONObject e : c.account.logs) {
            if (e.getInt("id") == c.body.getInt("log_id")) {
                e.put("status", c.body.getString("status"));
                return new JSONObject();
            }
        }
        throw new StubServer.Fail(404, "No such log entry");
    }

    private static JSONObject rule(AutomationApi.Settings auto, String callType) throws JSONException {
        for (int i = 0; i < auto.rules.length(); i++) {
            JSONObject r = auto.rules.getJSONObject(i);
            if (callType.equals(r.getString("call_type")) && r.optBoolean("enabled")) return r;
        }
        return null;
    }

    /** Whether a message went (or waits to go) to this number within the cooldown. */
    private static boolean recent(Account a, String phone, int hours) throws JSONException {
        long since = System.currentTimeMillis() - hours * 3_600_000L;
        for (JSONObject e : a.logs) {
            String status = e.getString("status");
            if (phone.equals(e.getString("phone")) && (status.equals("sent") || status.equals("queued"))
                    && format().parse(e.getString("created_at"), new ParsePosition(0)).getTime() >= since) {
                return true;
            }
        }
        return false;
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    private static String now() {
        return format().format(new Date());
    }
}
