/*
 * Drives PushService directly, as the system would create it, against the server from
 * Host.server(). The first test follows one token through a session: it is uploaded once, is not
 * uploaded again while already sent or while logged out, and is uploaded again after a fresh login
 * resets Session's sent flag. The other tests feed data-only messages carrying title, body and
 * link. They check that nothing is posted without the notification permission, that a WhatsApp
 * link becomes the tap target itself, and that another link opens WebActivity on the general
 * channel.
 */
package com.brivaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivaro.app.fcm.FcmHelper;
import com.brivaro.app.fcm.PushService;
import com.brivaro.app.ui.LoginActivity;
import com.brivaro.app.ui.WebActivity;
import com.brivaro.start.Host;
import com.brivaro.stubs.DeviceApi;
import com.brivaro.stubs.StubServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Started per test and stopped in tearDown, so tokensSent only sees this test's requests.
     */
    private StubServer server;
    /** Google's push servers' part: the service as the system creates it. */
    private PushService service;

    @Before public void setUp() throws Exception {
        server = Host.server();
        // create() runs the service's onCreate, so calls made on it match a live service.
        service = Robolectric.buildService(PushService.class).create().get();
    }

    @After public void tearDown() { server.stop(); }

    /**
     * Counts exact "POST device/token" entries, one per token upload.
     */
    private long tokensSent() {
        return server.received.stream().filter("POST device/token"::equals).count();
    }

    /**
     * Builds a data-only message, with no notification payload, so the service itself has to build
     * every notification from these three keys.
     */
    private static RemoteMessage push(String title, String body, String link) {
        return new RemoteMessage.Builder("app").addData("title", title).addData("body", body)
                .addData("link", link).build();
    }

    /**
     * Reads every notification posted so far through Robolectric's NotificationManager shadow.
     */
    private static List<Notification> posted() {
        return shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void newTokenReachesTheServerOnceAndAgainAfterANewLogin() {
        AuthTest.register("9876543210", "secret1");
        Session s = new Session(Host.app());
        service.onNewToken("tok-1");
        // The sent flag is set only after the upload, so waiting on it orders the server check
        // after the request.
        Host.await(s::isFcmSent);
        // The server recorded the new token against the registered account.
        assertEquals("tok-1", server.accounts.get(0).part(DeviceApi.Tokens.class, DeviceApi.Tokens::new).get("owner"));

        // With the flag already set this sync must not upload again; the count of 1 further down
        // confirms it.
        FcmHelper.sync(Host.app());
        s.clear();
        // After clear() there is no session, so this sync must not upload either.
        FcmHelper.sync(Host.app());
        Activity a = Host.open(new Intent(Host.app(), LoginActivity.class));
        AuthTest.type(a, R.id.inputLogin, "9876543210");
        AuthTest.type(a, R.id.inputPassword, "secret1");
        a.findViewById(R.id.btnLogin).performClick();
        // The login screen finishing marks a completed login.
        Host.await(a::isFinishing);
        assertEquals(1, tokensSent());
        // Logging in resets the sent flag without uploading by itself, so the count stays at 1
        // until the next sync.
        assertFalse(s.isFcmSent());
        FcmHelper.sync(Host.app());
        Host.await(s::isFcmSent);
        assertEquals(2, tokensSent());
    }

    @Test public void whatsAppPushPostsTheOneTapChatOnlyWhenNotificationsArePermitted() {
        String link = "https://wa.me/919811122233?text=Hi";
        service.onMessageReceived(push("Ravi", "Hi", link));
        // Without POST_NOTIFICATIONS the message is dropped and nothing is posted.
        assertTrue(posted().isEmpty());

        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(push("Ravi", "Hi", link));
        Notification n = posted().get(0);
        // The title is the wa_tap_title string filled with the message's title, not the raw title.
        assertEquals(Host.app().getString(R.string.wa_tap_title, "Ravi"), n.extras.getString(Notification.EXTRA_TITLE));
        // The tap target carries the link as its data, so tapping opens the chat link directly.
        assertEquals(Uri.parse(link), shadowOf(n.contentIntent).getSavedIntent().getData());
    }

    @Test public void pushWithALinkOpensItInWebActivity() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String link = "https://example.com/offer";
        service.onMessageReceived(push("Offer", "20% off today", link));
        Notification n = posted().get(0);
        // A link that is not a WhatsApp link posts on the general channel with the raw title.
        assertEquals(App.CH_GENERAL, n.getChannelId());
        assertEquals("Offer", n.extras.getString(Notification.EXTRA_TITLE));
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        Bundle extras = i.getExtras();
        // The test does not depend on the extra's key name, only that some extra holds the link.
        assertTrue(extras.keySet().stream().anyMatch(k -> link.equals(extras.get(k))));
    }
}
