/*
 * Static helpers used across the screens. They show messages, send text to share targets, open
 * URLs, and format server timestamps, names and sizes. None of them keeps any state.
 */
package com.brivaro.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.brivaro.app.R;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Tiny UI helpers: toasts, snackbars, sharing, date formatting. */
public final class Ui {

    private Ui() {}

    /**
     * A null context is ignored instead of throwing, which makes calls from callbacks after detach
     * harmless.
     */
    public static void toast(Context ctx, String msg) {
        if (ctx != null) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context ctx, int res) {
        if (ctx != null) Toast.makeText(ctx, res, Toast.LENGTH_SHORT).show();
    }

    public static void snack(View anchor, String msg) {
        if (anchor != null) Snackbar.make(anchor, msg, Snackbar.LENGTH_LONG).show();
    }

    /** Plain Android share sheet. */
    public static void shareText(Activity a, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        a.startActivity(Intent.createChooser(send, a.getString(R.string.share)));
    }

    /** Open WhatsApp straight to share the message; fall back to the generic chooser. */
    public static void shareWhatsApp(Activity a, String text) {
        // Each package is tried in order, and the first that accepts ACTION_SEND wins.
        // ActivityNotFoundException moves on to the next, and if neither is installed the generic
        // chooser is shown.
        String[] pkgs = {"com.whatsapp", "com.whatsapp.w4b"};
        for (String pkg : pkgs) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.setPackage(pkg);
            send.putExtra(Intent.EXTRA_TEXT, text);
            try {
                a.startActivity(send);
                return;
            } catch (ActivityNotFoundException ignored) {}
        }
        shareText(a, text);
    }

    /** Open a URL in an external app. */
    public static void openExternal(Context ctx, String url) {
        // When no installed app handles the URL, a no_app toast is shown instead of a crash.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            toast(ctx, R.string.no_app);
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" → "d MMM, h:mm a". Never throws; returns input on failure. */
    public static String prettyDate(String server) {
        // Null or empty gives "". The input is parsed with Locale.US so digits parse the same on
        // every device, but it is printed in the device locale. Any parse failure returns the
        // input unchanged.
        if (server == null || server.isEmpty()) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date d = in.parse(server);
            if (d == null) return server;
            SimpleDateFormat out = new SimpleDateFormat("d MMM, h:mm a", Locale.getDefault());
            return out.format(d);
        } catch (Exception e) {
            return server;
        }
    }

    /** First letter for an avatar. */
    public static String initial(String name) {
        // A null or blank name gives "D". Otherwise leading spaces are trimmed, so "  abc" becomes
        // "A".
        if (name == null || name.trim().isEmpty()) return "D";
        return name.trim().substring(0, 1).toUpperCase(Locale.getDefault());
    }

    /**
     * Converts dp to pixels by device density, rounded to the nearest pixel. For example, 16 dp at
     * density 2.75 is 44 px.
     */
    public static int dp(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
