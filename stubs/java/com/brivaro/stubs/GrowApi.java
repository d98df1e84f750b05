/*
 * Part of the STAND-IN server (see StubServer): the review link with its QR code, and the business
 * card, per account. Their public pages count what the app shows: a visit to the review link is a
 * scan, going on from it to write a review a click; a visit to the card a view, and the card's
 * form sends an enquiry (new until the dashboard's enquiries page is opened).
 */
package com.brivaro.stubs;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GrowApi {

    /** The review link as the dashboard sets it: the page where reviews are written (null: not set). */
    public static class Review {
        public volatile String reviewPage;
        final AtomicInteger scans = new AtomicInteger(), clicks = new AtomicInteger();
    }

    /** The business card as the dashboard makes it (name null: no card). */
    public static class Card {
        public volatile String name;
        final AtomicInteger views = new AtomicInteger(), seen = new AtomicInteger();
        final List<String> enquiries = new CopyOnWriteArrayList<>();
    }

    public static Review review(Account a) {
        return a.part(Review.class, Review::new);
    }

    public static Card card(Account a) {
        return a.part(Card.class, Card::new);
    }

    GrowApi(StubServer server) {
        server.route("GET", "review", c -> {
            Review r = review(c.account);
            JSONObject o = new JSONObject().put("business_name", c.account.businessName)
                    .put("scans", r.scans.get()).put("clicks", r.clicks.get());
            if (r.reviewPage == null) return o.put("url", JSONObject.NULL);
            String url = server.url() + "r.php?id=" + c.account.id;
            return o.put("url", url).put("qr", WaApi.qrPng(url));
        });
        server.route("GET", "card", c -> {
            Card k = card(c.account);
            if (k.name == null) return new JSONObject().put("url", JSONObject.NULL);
            return new JSONObject().put("name", k.name)
                    .put("url", server.url() + "card.php?id=" + c.account.id)
                    .put("views", k.views.get()).put("enquiries_new", k.enquiries.size() - k.seen.get());
        });
        server.page("r.php", q -> {
            Account a = account(server, q);
            Review r = review(a);
            if (r.reviewPage == null) throw new StubServer.Fail(404, "Not found");
            if (q.containsKey("go")) {
                r.clicks.incrementAndGet();
                return WebApi.html("Review", "<meta http-equiv=\"refresh\" content=\"0;url=" + r.reviewPage + "\">");
            }
            r.scans.incrementAndGet();
            return WebApi.html(a.businessName, "<a href=\"r.php?id=" + a.id + "&go=1\">Write a review</a>");
        });
        server.page("card.php", q -> {
            Card k = card(account(server, q));
            if (k.name == null) throw new StubServer.Fail(404, "Not found");
            if (q.containsKey("enquiry")) k.enquiries.add(q.get("enquiry"));
            else k.views.incrementAndGet();
            return WebApi.html(k.name, "<form><input name=\"enquiry\"><button>Send an enquiry</button></form>");
        });
    }

    private static Account account(StubServer server, Map<String, String> q) {
        return server.accounts.get(Integer.parseInt(q.getOrDefault("id", "0")) - 1);
    }
}
