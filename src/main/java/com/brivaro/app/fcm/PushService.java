/*
 * Receives the push token and the pushes: a new token is stored and sent; a push (data keys
 * title, body, link) becomes the one-tap WhatsApp notification when its link opens a WhatsApp
 * chat, and a plain notification otherwise.
 */
package com.brivaro.app.fcm;

import androidx.annotation.NonNull;

import com.brivaro.app.Session;
import com.brivaro.app.util.Notify;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushService extends FirebaseMessagingService {

    @Override public void onNewToken(@NonNull String token) {
        new Session(this).setFcmToken(token);
        FcmHelper.sync(this);
    }

    @Override public void onMessageReceived(@NonNull RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String link = d.get("link");
        if (link != null && (link.startsWith("https://wa.me/") || link.startsWith("whatsapp:"))) {
            Notify.whatsApp(this, d.get("title"), d.get("body"), link);
        } else {
            Notify.show(this, d.get("title"), d.get("body"), link);
        }
    }
}
