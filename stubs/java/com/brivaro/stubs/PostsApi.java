/*
 * Part of the STAND-IN server (see StubServer): a small catalogue of ready-made posts, PAGE a page,
 * each with an image the stand-in draws on request, and the branding the post editor puts under
 * them, from the account (the stand-in keeps no website or logo, so those are empty).
 */
package com.brivaro.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;

import javax.imageio.ImageIO;

class PostsApi {

    static final int COUNT = 30, PAGE = 20;
    private static final String[][] TOPICS = {{"Festival", "Festival greetings"}, {"Offer", "Weekend offer"},
            {"Greeting", "Thank you"}, {"Product", "New arrivals"}, {"Tip", "Customer tip"}, {"Update", "We are open"}};

    PostsApi(StubServer server) {
        server.route("GET", "posts", c -> {
            int from = (c.page() - 1) * PAGE;
            JSONArray items = new JSONArray();
            for (int n = from; n < Math.min(COUNT, from + PAGE); n++) {
                String[] t = TOPICS[n % TOPICS.length];
                items.put(new JSONObject().put("title", t[1] + " " + (n / TOPICS.length + 1)).put("category", t[0])
                        .put("post_date", LocalDate.of(2026, 1, 1).plusDays(n).toString())
                        .put("image_url", server.url() + "posts/image.png?n=" + n));
            }
            return new JSONObject().put("items", items).put("has_more", from + PAGE < COUNT)
                    .put("branding", new JSONObject().put("business_name", c.account.businessName)
                            .put("phone", c.account.phone).put("website", "").put("logo_url", ""));
        });
        server.page("posts/image.png", q -> {
            int n = Integer.parseInt(q.get("n"));
            BufferedImage img = new BufferedImage(540, 540, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor(n / (float) COUNT, 0.5f, 0.9f));
            g.fillRect(0, 0, 540, 540);
            g.setColor(Color.WHITE);
            g.fillOval(120, 120, 300, 300);
            g.dispose();
            return new Object[] {"image/png", png(img)};
        });
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
