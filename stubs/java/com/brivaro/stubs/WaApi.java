/*
 * Part of the STAND-IN server (see StubServer): how an account's WhatsApp messages go out, and a
 * plain stand-in for the WhatsApp gateway behind it. connect hands out a pairing code or a QR and
 * the gateway stays "connecting" until link, the stand-in for the phone that enters the code or
 * scans the QR, is called; test sends count against the daily cap.
 */
package com.brivaro.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

public class WaApi {

    /** Messages the gateway sends for one account in a day. */
    public static final int DAILY_CAP = 250;
    static final String[] MODES = {"onetap", "gateway", "device_auto"};
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One account's WhatsApp setup. */
    public static class State {
        public String mode = "onetap";
        /** not_setup, connecting or connected. */
        public String gateway = "not_setup";
        public String number = "";
        /** What the last connect handed out: the pairing code, or the text inside the QR. */
        public String pairingCode = "", qrText = "";
        int sentToday;
        LocalDate day = LocalDate.now();
    }

    WaApi(StubServer server) {
        server.route("GET", "wa", c -> wa(c.account));
        server.route("POST", "wa/mode", this::mode);
        server.route("POST", "wa/connect", this::connect);
        server.route("GET", "wa/state", c -> gateway(state(c.account)));
        server.route("POST", "wa/test", this::test);
        server.route("POST", "wa/disconnect", c -> {
            State s = state(c.account);
            s.gateway = "not_setup";
            s.number = "";
            return wa(c.account);
        });
    }

    public static State state(Account a) {
        return a.part(State.class, State::new);
    }

    /** The phone's side of linking: the code was entered or the QR scanned on the given number. */
    public static void link(Account a, String number) {
        State s = state(a);
        if (!"connecting".equals(s.gateway)) throw new IllegalStateException("nothing to link");
        s.gateway = "connected";
        s.number = number;
    }

    private JSONObject mode(StubServer.Call c) throws JSONException {
        String mode = c.body.optString("mode");
        if (!Arrays.asList(MODES).contains(mode)) throw new StubServer.Fail(422, "Unknown mode");
        State s = state(c.account);
        s.mode = mode;
        return wa(c.account);
    }

    private JSONObject connect(StubServer.Call c) throws JSONException {
        State s = state(c.account);
        if ("connected".equals(s.gateway)) return gateway(s);
        String phone = c.body.optString("phone").replaceAll("[^0-9]", "");
        JSONObject res = new JSONObject();
        if (c.body.has("phone")) {
            if (phone.length() < 10) throw new StubServer.Fail(422, "A phone number with country code is required");
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                if (i == 4) code.append('-');
                code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
            }
            s.pairingCode = code.toString();
            res.put("pairing_code", s.pairingCode);
        } else {
            s.qrText = "brivaro-link:" + c.account.id + ":" + UUID.randomUUID();
            res.put("qr", qrPng(s.qrText));
        }
        s.gateway = "connecting";
        s.number = "";
        return res.put("state", s.gateway).put("number", JSONObject.NULL);
    }

    private JSONObject test(StubServer.Call c) throws JSONException {
        State s = state(c.account);
        if (!"connected".equals(s.gateway)) throw new StubServer.Fail(422, "WhatsApp is not connected");
        if (sentToday(s) >= DAILY_CAP) throw new StubServer.Fail(429, "Today's limit of " + DAILY_CAP + " messages is reached");
        s.sentToday++;
        return new JSONObject().put("sent_to", s.number);
    }

    /** The gateway sends one message: false when it is not connected or the day's cap is reached. */
    static boolean send(State s) {
        if (!"connected".equals(s.gateway) || sentToday(s) >= DAILY_CAP) return false;
        s.sentToday++;
        return true;
    }

    private static int sentToday(State s) {
        if (!LocalDate.now().equals(s.day)) {
            s.day = LocalDate.now();
            s.sentToday = 0;
        }
        return s.sentToday;
    }

    private static JSONObject gateway(State s) throws JSONException {
        return new JSONObject().put("state", s.gateway).put("number", s.number.isEmpty() ? JSONObject.NULL : s.number);
    }

    /** The modes as the account may use them: the linked gateway only while the trial runs. */
    private static JSONObject wa(Account a) throws JSONException {
        State s = state(a);
        boolean ended = HomeApi.daysLeft(a) == 0;
        JSONArray modes = new JSONArray();
        for (String m : MODES) {
            boolean off = ended && "gateway".equals(m);
            modes.put(new JSONObject().put("key", m).put("available", !off).put("reason", off ? "Trial ended" : ""));
        }
        return new JSONObject().put("mode", s.mode).put("modes", modes).put("gateway", gateway(s))
                .put("daily_cap", DAILY_CAP).put("sent_today", sentToday(s));
    }

    /** A QR code of the text as a PNG in a data: URL. */
    static String qrPng(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(PostsApi.png(img));
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }
}
