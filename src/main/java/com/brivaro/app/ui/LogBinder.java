/*
 * Fills one item_log row from a log entry of the server (home's recent list and the logs tab):
 * who called (name, else phone), what kind of call, the channel and the time, the status coloured
 * by R.color.status_*, and the message sent (hidden when there is none).
 */
package com.brivaro.app.ui;

import static com.brivaro.app.ui.main.AutomationFragment.CALL_TYPES;
import static com.brivaro.app.ui.main.AutomationFragment.CHANNELS;
import static com.brivaro.app.ui.main.AutomationFragment.indexOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivaro.app.R;
import com.brivaro.app.util.Ui;

import org.json.JSONObject;

public final class LogBinder {

    /** Labels of the automation screen's CALL_TYPES and CHANNELS, position for position. */
    private static final int[] TYPE_LABELS = {R.string.rule_incoming, R.string.rule_outgoing, R.string.rule_missed};
    private static final int[] CHANNEL_LABELS = {R.string.ch_device_sms, R.string.ch_whatsapp, R.string.ch_sms, R.string.ch_both};
    private static final String[] STATUSES = {"sent", "queued", "failed", "skipped"};
    private static final int[] STATUS_COLORS = {R.color.status_sent, R.color.status_queued,
            R.color.status_failed, R.color.status_skipped};

    private LogBinder() {}

    public static void bind(View row, JSONObject entry) {
        Context ctx = row.getContext();
        String name = text(entry, "name");
        ((TextView) row.findViewById(R.id.txtLogTitle)).setText(name.isEmpty() ? text(entry, "phone") : name);

        StringBuilder meta = new StringBuilder(label(ctx, text(entry, "call_type"), CALL_TYPES, TYPE_LABELS));
        String channel = label(ctx, text(entry, "channel"), CHANNELS, CHANNEL_LABELS);
        if (!channel.isEmpty()) meta.append(" · ").append(channel);
        meta.append(" · ").append(Ui.prettyDate(text(entry, "created_at")));
        ((TextView) row.findViewById(R.id.txtLogMeta)).setText(meta);

        String status = text(entry, "status");
        int i = indexOf(STATUSES, status);
        TextView txtStatus = row.findViewById(R.id.txtLogStatus);
        txtStatus.setText(status);
        txtStatus.setTextColor(ContextCompat.getColor(ctx, i < 0 ? R.color.muted : STATUS_COLORS[i]));

        String message = text(entry, "message");
        TextView txtMessage = row.findViewById(R.id.txtLogMessage);
        txtMessage.setText(message);
        txtMessage.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** A JSON null counts as no text. */
    private static String text(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    /** The label of a known server value; an unknown one is shown as it came. */
    private static String label(Context ctx, String value, String[] keys, int[] labels) {
        int i = indexOf(keys, value);
        return i < 0 ? value : ctx.getString(labels[i]);
    }
}
