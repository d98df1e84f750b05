/*
 * Part of the STAND-IN server (see StubServer): signed-in links to the dashboard, the dashboard
 * pages the app opens and the privacy page, all plain pages at the site root. A dashboard page
 * shows whose it is when it is opened through a signed-in link, and asks for a login otherwise.
 */
package com.brivaro.stubs;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class WebApi {

    /** The dashboard pages, by path, with their headings. */
    private static final String[][] DASHBOARD = {
            {"dashboard/", "Dashboard"}, {"dashboard/billing.php", "Plan and billing"},
            {"dashboard/chatbot.php", "Chatbot"}, {"dashboard/contacts.php", "Contacts"},
            {"dashboard/review.php", "Review link"}, {"dashboard/card.php", "Business card"},
            {"dashboard/products.php", "Products"}, {"dashboard/gallery.php", "Gallery"},
            {"dashboard/videos.php", "Videos"}, {"dashboard/docs.php", "Documents"},
            {"dashboard/enquiries.php", "Enquiries"}};

    /** The signed-in links handed out: each link's token and its account. */
    private final Map<String, Account> magic = new ConcurrentHashMap<>();

    WebApi(StubServer server) {
        server.route("GET", "auth/magic", c -> {
            String path = c.query.getOrDefault("path", "");
            if (!path.startsWith("dashboard/")) throw new StubServer.Fail(422, "Not a dashboard page");
            String token = UUID.randomUUID().toString();
            magic.put(token, c.account);
            return new JSONObject().put("url", server.url() + path + "?magic=" + token);
        });
        server.page("privacy.php", q -> html("Privacy policy",
                "<p>We keep your account details, your automation rules and the log of messages sent"
                        + " for you, only to run the service. Call details stay on your phone except"
                        + " those the app sends to send a message.</p>"));
        for (String[] d : DASHBOARD) {
            server.page(d[0], q -> {
                Account a = magic.get(q.getOrDefault("magic", ""));
                if (a == null) return html("Log in", "<p>Please log in to the dashboard.</p>");
                if (d[0].equals("dashboard/enquiries.php")) GrowApi.card(a).seen.set(GrowApi.card(a).enquiries.size());
                return html(d[1], "<p>Signed in as " + a.businessName + "</p>");
            });
        }
    }

    static Object[] html(String title, String body) {
        String s = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
        return new Object[] {"text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)};
    }
}
