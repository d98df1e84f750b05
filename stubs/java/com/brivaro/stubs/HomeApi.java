/*
 * Part of the STAND-IN server (see StubServer): the signed-in user with the plan and usage, the
 * dashboard and the log pages, all counted from the account's log entries. Billing is a plain
 * stand-in: every account is unpaid, on its trial from the moment it was made.
 */
package com.brivaro.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class HomeApi {

    static final int TRIAL_DAYS = 14;
    /** Messages a trial account may send in a month. */
    static final int TRIAL_LIMIT = 100;
    static final int PAGE = 20;
    static final int RECENT = 5;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    HomeApi(StubServer server) {
        server.route("GET", "me", c -> new JSONObject().put("user", c.account.user(c.staff))
                .put("plan", plan(c.account))
                .put("usage", new JSONObject().put("used", count(c.account, now("yyyy-MM"), "sent"))
                        .put("limit", TRIAL_LIMIT)));
        server.route("GET", "dashboard", c -> {
            Account a = c.account;
            Set<String> contacts = new HashSet<>();
            for (JSONObject e : a.logs) contacts.add(e.optString("phone"));
            String today = now("yyyy-MM-dd");
            JSONObject stats = new JSONObject().put("today_calls", count(a, today, null))
                    .put("today_sent", count(a, today, "sent"))
                    .put("month_sent", count(a, now("yyyy-MM"), "sent"))
                    .put("contacts", contacts.size())
                    .put("review_scans", GrowApi.review(a).scans.get())
                    .put("card_views", GrowApi.card(a).views.get());
            return new JSONObject().put("stats", stats)
                    .put("automation_enabled", AutomationApi.of(a).enabled)
                    .put("recent", newest(a, 0, RECENT));
        });
        server.route("GET", "logs", c -> {
            int from = (c.page() - 1) * PAGE;
            return new JSONObject().put("items", newest(c.account, from, PAGE))
                    .put("has_more", c.account.logs.size() > from + PAGE);
        });
    }

    static long daysLeft(Account a) {
        return Math.max(0, TRIAL_DAYS - (System.currentTimeMillis() - a.createdAt) / DAY);
    }

    private static JSONObject plan(Account a) throws JSONException {
        long left = daysLeft(a);
        return new JSONObject().put("name", "Free trial").put("trial", true)
                .put("active", left > 0).put("days_left", left);
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** Log entries made in the period (a created_at prefix), of one status or of any. */
    private static int count(Account a, String period, String status) {
        int n = 0;
        for (JSONObject e : a.logs) {
            if (e.optString("created_at").startsWith(period)
                    && (status == null || status.equals(e.optString("status")))) n++;
        }
        return n;
    }

    /** Up to n log entries, newest first, skipping the newest `from`. */
    private static JSONArray newest(Account a, int from, int n) {
        List<JSONObject> all = new ArrayList<>(a.logs);
        JSONArray out = new JSONArray();
        for (int i = all.size() - 1 - from; i >= 0 && out.length() < n; i--) out.put(all.get(i));
        return out;
    }
}
