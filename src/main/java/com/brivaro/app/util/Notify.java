/*
 * Posts notifications that open a deep link or an in-app page when tapped, and never asks for
 * permission. Both methods return quietly when POST_NOTIFICATIONS is missing on Android 13 and
 * later; whatsApp says whether it posted. Each builds a PendingIntent on the "general" channel
 * and swallows a SecurityException from posting.
 */
package com.brivaro.app.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.brivaro.app.App;
import com.brivaro.app.R;
import com.brivaro.app.ui.MainActivity;
import com.brivaro.app.ui.WebActivity;

/** Small helpers for raw notification posting. */
public final class Notify {

    private Notify() {}

    /** A "WhatsApp reply arrived" alert — tapping OPENS the conversation (deep-link); true if posted. */
    public static boolean whatsApp(Context ctx, String who, String text, String deeplink) {
        // Without a deep link there is nothing to open, so no notification is posted.
        if (deeplink == null || deeplink.isEmpty()) return false;
        // Below TIRAMISU there is no runtime permission for notifications, so the check applies
        // only from that level up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One value serves as both the PendingIntent request code and the notification id. Alerts
        // posted at different moments then get their own intents and do not replace each other.
        int id = (int) (System.nanoTime() % 1_000_000);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. The same intent serves
        // both the body tap and the action button.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, App.CH_GENERAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF25D366)
                .setContentTitle(ctx.getString(R.string.wa_tap_title, who))
                .setContentText(ctx.getString(R.string.wa_tap_body))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .addAction(0, ctx.getString(R.string.ch_wa_tap), pi);
        // Permission can be revoked between the check and notify, and that throws
        // SecurityException.
        try {
            NotificationManagerCompat.from(ctx).notify(id, b.build());
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /** Post a simple text notification; tapping opens the URL in a WebActivity (or app home). */
    public static void show(Context ctx, String title, String body, @Nullable String link) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return; // user has said no
        }

        Intent intent;
        // The "http" prefix also matches "https". Any other or null link opens MainActivity
        // instead.
        if (link != null && link.startsWith("http")) {
            intent = WebActivity.intent(ctx, link, title);
        } else {
            intent = new Intent(ctx, MainActivity.class); // home
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The request code comes from the current time so each notification keeps its own
        // PendingIntent, while UPDATE_CURRENT refreshes the extras of any intent that matches.
        PendingIntent pi = PendingIntent.getActivity(ctx,
                (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, App.CH_GENERAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(ctx, R.color.primary))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi);

        // The id is the current millisecond count modulo 100000, so it always falls between 0 and
        // 99999.
        try {
            NotificationManagerCompat.from(ctx)
                    .notify((int) (System.currentTimeMillis() % 100000), b.build());
        } catch (SecurityException ignored) {
            // notifications won't show without permission — nothing to fix here
        }
    }
}
