/* Part of the STAND-IN server (see StubServer): the call-back automation settings and rules. */
package com.brivaro.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutomationApi {

    /** One account's automation as last saved: the master switch, the cooldown and the rules. */
    public static class Settings {
        public volatile boolean enabled = true;
        public volatile int cooldownHours = 24;
        public volatile JSONArray rules = new JSONArray();
    }

    public static Settings of(Account a) {
        return a.part(Settings.class, Settings::new);
    }

    AutomationApi(StubServer server) {
        server.route("GET", "automation", c -> answer(c.account, of(c.account)));
        server.route("POST", "automation", c -> {
            Settings s = of(c.account);
            s.enabled = c.body.getBoolean("enabled");
            s.cooldownHours = Math.max(0, c.body.getInt("cooldown_hours"));
            s.rules = new JSONArray(c.body.getJSONArray("rules").toString());
            return answer(c.account, s);
        });
        server.route("POST", "automation/toggle", c -> {
            Settings s = of(c.account);
            s.enabled = c.body.getBoolean("enabled");
            return new JSONObject().put("enabled", s.enabled);
        });
    }

    private static JSONObject answer(Account a, Settings s) throws JSONException {
        return new JSONObject().put("enabled", s.enabled).put("cooldown_hours", s.cooldownHours)
                .put("wa_mode", WaApi.state(a).mode).put("rules", s.rules);
    }
}
