/*
 * Loads the call-back automation settings from the server, shows one editable card per call type,
 * and posts the edited settings back. load fetches the "automation" response. bind rebuilds every
 * card and the ruleViews list from that response and clears the dirty flag. Any edit to a switch,
 * dropdown, message, chip or the cooldown field marks the screen dirty and enables Save. save
 * rebuilds the request body from ruleViews and the last loaded response, and a successful post
 * rebinds from the server's reply. refresh from the host skips reloading while unsaved edits
 * exist.
 */
package com.brivaro.app.ui.main;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;
import com.brivaro.app.R;
import com.brivaro.app.Session;
import com.brivaro.app.ui.MainActivity;
import com.brivaro.app.util.Ui;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call-back automation. One card per call type (incoming / outgoing /
 * missed): on/off switch, channel dropdown and message draft, plus insert-chips
 * for the merge fields, with a shared cooldown field.
 */
public class AutomationFragment extends Fragment implements MainActivity.Refreshable {

    /** Server rule keys, in display order. */
    public static final String[] CALL_TYPES = {"incoming", "outgoing", "missed"};
    /** Server channel values matching the dropdown labels. */
    public static final String[] CHANNELS = {"device_sms", "whatsapp", "sms", "both"};

    private SwipeRefreshLayout swipe;
    private LinearLayout rulesContainer;
    private TextInputEditText inputCooldown;
    private MaterialButton btnSave;

    /** The last loaded response. */
    private JSONObject loaded;
    /**
     * One entry per card, in CALL_TYPES order. bind rebuilds it together with the cards and save
     * reads it, so the two must stay in step.
     */
    private final List<RuleViews> ruleViews = new ArrayList<>();
    /**
     * True once the user has edited anything since the last bind. While it is set, refresh does
     * not reload, so a host refresh cannot wipe unsaved edits.
     */
    private boolean dirty = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_automation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        swipe = v.findViewById(R.id.swipe);
        rulesContainer = v.findViewById(R.id.rulesContainer);
        inputCooldown = v.findViewById(R.id.inputCooldown);
        btnSave = v.findViewById(R.id.btnSave);

        swipe.setColorSchemeResources(R.color.primary);
        // Pull-to-refresh calls load directly, without the dirty check that refresh applies, so a
        // manual pull replaces any unsaved edits with server data.
        swipe.setOnRefreshListener(this::load);
        btnSave.setOnClickListener(x -> save());

        // Staff can see the rules but not save them.
        if (new Session(requireContext()).isStaff()) {
            btnSave.setVisibility(View.GONE);
            TextView note = new TextView(requireContext());
            note.setText(R.string.staff_view_only);
            note.setTextColor(ContextCompat.getColor(requireContext(), R.color.ink));
            note.setBackgroundResource(R.drawable.bg_warn);
            int pad = Ui.dp(requireContext(), 12);
            note.setPadding(pad, pad, pad, pad);
            // The note is inserted at rulesContainer's own index in its parent, which pushes the
            // container down so the note sits directly above the cards.
            ViewGroup parent = (ViewGroup) rulesContainer.getParent();
            parent.addView(note, parent.indexOfChild(rulesContainer));
        }

        // This watcher is attached before the first bind, so bind's setText on the cooldown field
        // also fires markDirty; that is why bind resets dirty again at its end.
        inputCooldown.addTextChangedListener(new SimpleWatcher(this::markDirty));

        load();
    }

    @Override
    public void refresh() {
        // Reloads only while the view exists and nothing is unsaved.
        if (getView() != null && !dirty) load();
    }

    private void load() {
        // The spinner stays on until one of the callbacks turns it off.
        swipe.setRefreshing(true);
        ApiClient.get(requireContext(), "automation", new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject res) {
                // The response can arrive after the fragment has been detached; returning early
                // avoids touching views or requireContext on a dead fragment.
                if (!isAdded()) return;
                swipe.setRefreshing(false);
                bind(res);
            }
            @Override public void onError(ApiException e) {
                if (!isAdded()) return;
                swipe.setRefreshing(false);
                Ui.snack(swipe, e.getMessage());
            }
        });
    }

    /** The saved rule for a call type, or a disabled device_sms stub. */
    private JSONObject findRule(JSONArray rules, String type) {
        // The first rule whose call_type matches wins, and later duplicates are ignored. A null
        // array or a missing type yields the stub, so every call type always gets a card.
        if (rules != null) {
            for (int i = 0; i < rules.length(); i++) {
                JSONObject r = rules.optJSONObject(i);
                if (r != null && type.equals(r.optString("call_type"))) return r;
            }
        }
        JSONObject r = new JSONObject();
        try {
            r.put("call_type", type);
            r.put("enabled", false);
            r.put("channel", "device_sms");
            r.put("message", "");
        } catch (JSONException ignored) {}
        return r;
    }

    private String[] channelLabels() {
        // The order must match CHANNELS position for position, because bind and save translate
        // between label and server value by index alone.
        return new String[] {
            getString(R.string.ch_device_sms),
            getString(waLabel()),
            getString(R.string.ch_sms),
            getString(R.string.ch_both),
        };
    }

    /** The "WhatsApp" label shown depends on how the business sends WhatsApp. */
    private int waLabel() {
        // wa_mode is treated as "cloud" before the first load and when the key is absent. Any
        // unrecognised mode also gets the plain WhatsApp label.
        String mode = loaded != null ? loaded.optString("wa_mode", "cloud") : "cloud";
        if ("onetap".equals(mode)) return R.string.ch_whatsapp_onetap;
        if ("gateway".equals(mode)) return R.string.ch_whatsapp_auto;
        if ("device_auto".equals(mode)) return R.string.ch_whatsapp_device;
        return R.string.ch_whatsapp;
    }

    private void bind(JSONObject res) {
        loaded = res;
        dirty = false;
        // Cards are rebuilt from scratch. Clearing ruleViews as well keeps save from posting
        // entries for cards that no longer exist.
        rulesContainer.removeAllViews();
        ruleViews.clear();

        JSONArray rules = res.optJSONArray("rules");
        // Labels are built after loaded is replaced, so the WhatsApp label reflects the new
        // response's wa_mode.
        String[] labels = channelLabels();
        LayoutInflater inf = LayoutInflater.from(requireContext());

        for (String type : CALL_TYPES) {
            JSONObject rule = findRule(rules, type);
            View card = inf.inflate(R.layout.item_rule, rulesContainer, false);

            RuleViews rv = new RuleViews();
            rv.callType = type;
            rv.original = rule;
            rv.enabled = card.findViewById(R.id.switchRule);
            rv.channel = card.findViewById(R.id.dropChannel);
            rv.message = card.findViewById(R.id.inputMessage);
            rv.body = card.findViewById(R.id.ruleBody);

            TextView title = card.findViewById(R.id.txtRuleTitle);
            TextView sub = card.findViewById(R.id.txtRuleSub);
            ImageView icon = card.findViewById(R.id.imgRule);
            if ("incoming".equals(type)) {
                title.setText(R.string.rule_incoming);
                sub.setText(R.string.rule_incoming_sub);
            } else if ("outgoing".equals(type)) {
                title.setText(R.string.rule_outgoing);
                sub.setText(R.string.rule_outgoing_sub);
                // Outgoing keeps the layout's default icon turned half a turn, while missed swaps
                // in a different drawable.
                icon.setRotation(180);
            } else {
                title.setText(R.string.rule_missed);
                sub.setText(R.string.rule_missed_sub);
                icon.setImageResource(R.drawable.ic_bolt);
            }

            // The checked state is set before the listener is attached, so filling the card does
            // not mark it dirty. Disabled rules show their body dimmed to 0.45 alpha.
            rv.enabled.setChecked(rule.optBoolean("enabled", false));
            rv.body.setAlpha(rv.enabled.isChecked() ? 1f : 0.45f);
            rv.enabled.setOnCheckedChangeListener((b, checked) -> {
                rv.body.setAlpha(checked ? 1f : 0.45f);
                markDirty();
            });

            rv.channel.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_list_item_1, labels));
            // A channel value not in CHANNELS gives -1 and falls back to the first label. For
            // example, "fax" gives index -1, so labels[0] (device_sms) is shown. Passing false to
            // setText stops the dropdown from filtering on the new text.
            int idx = indexOf(CHANNELS, rule.optString("channel", "device_sms"));
            rv.channel.setText(labels[idx < 0 ? 0 : idx], false);
            rv.channel.setOnItemClickListener((p, view, pos, id) -> markDirty());

            // The text is set before the watcher is added, for the same reason as the switch.
            rv.message.setText(rule.optString("message", ""));
            rv.message.addTextChangedListener(new SimpleWatcher(this::markDirty));

            // Insert-chips drop the merge-field token at the cursor.
            bindChip(card, R.id.chipName, "{name}", rv.message);
            bindChip(card, R.id.chipBusiness, "{business}", rv.message);
            bindChip(card, R.id.chipCard, "{card_link}", rv.message);
            bindChip(card, R.id.chipReview, "{review_link}", rv.message);

            rulesContainer.addView(card);
            ruleViews.add(rv);
        }

        // Defaults to 24 when the key is missing. This setText triggers the cooldown watcher, so
        // dirty is reset right after.
        inputCooldown.setText(String.valueOf(res.optInt("cooldown_hours", 24)));
        dirty = false;
        // Save stays off until the next edit.
        btnSave.setEnabled(false);
    }

    private void markDirty() {
        dirty = true;
        if (btnSave != null) btnSave.setEnabled(true);
    }

    private void bindChip(View card, int chipId, String placeholder, TextInputEditText target) {
        Chip chip = card.findViewById(chipId);
        chip.setOnClickListener(x -> {
            Editable e = target.getText();
            if (e == null) return;
            // A selection of -1 (no cursor) is clamped to 0, so the token then goes at the start.
            // min and max on the replace call handle a selection dragged backwards and replace any
            // selected text. For example, "Hi" with the cursor at 2: charAt(1) is 'i', so "
            // {name}" is inserted, giving "Hi {name}".
            int start = Math.max(target.getSelectionStart(), 0);
            int end = Math.max(target.getSelectionEnd(), 0);
            String insert = placeholder;
            // Pad with a space if glued to a preceding word.
            if (start > 0 && !Character.isWhitespace(e.charAt(start - 1))) insert = " " + insert;
            e.replace(Math.min(start, end), Math.max(start, end), insert);
            target.requestFocus();
        });
    }

    public static int indexOf(String[] arr, String v) {
        // Exact, case-sensitive match; returns the first hit, or -1.
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i;
        return -1;
    }

    private void save() {
        // Nothing can be saved until one load has succeeded.
        if (loaded == null) return;
        String[] labels = channelLabels();
        try {
            JSONObject body = new JSONObject();
            // The top-level enabled flag is not editable here. It is echoed from the loaded
            // response and defaults to true.
            body.put("enabled", loaded.optBoolean("enabled", true));
            int cooldown = 24;
            try {
                // A blank or non-numeric value falls back to 24, and a negative one is raised to
                // 0. For example, "" gives 24, "abc" gives 24, and "-5" gives 0.
                cooldown = Integer.parseInt(inputCooldown.getText() == null ? "24"
                    : inputCooldown.getText().toString().trim());
            } catch (NumberFormatException ignored) {}
            body.put("cooldown_hours", Math.max(0, cooldown));

            JSONArray rules = new JSONArray();
            for (RuleViews rv : ruleViews) {
                // Start from the existing rule so unknown fields survive, then
                // overwrite the editable ones.
                JSONObject r = new JSONObject(rv.original.toString());
                r.put("call_type", rv.callType);
                r.put("enabled", rv.enabled.isChecked());
                // The shown label is mapped back to a server value by position; text matching no
                // label becomes device_sms.
                int idx = indexOf(labels, rv.channel.getText().toString());
                r.put("channel", CHANNELS[idx < 0 ? 0 : idx]);
                r.put("message", rv.message.getText() == null ? "" : rv.message.getText().toString().trim());
                // An enabled rule needs a non-empty trimmed message. The first offending card
                // aborts the whole save before anything is sent, and the Save button stays
                // enabled.
                if (rv.enabled.isChecked() && r.optString("message").isEmpty()) {
                    rv.message.setError(getString(R.string.err_required));
                    rv.message.requestFocus();
                    return;
                }
                rules.put(r);
            }
            body.put("rules", rules);

            // Disabled while the request is in flight to block double submits. The error path
            // re-enables it, and on success bind leaves it off.
            btnSave.setEnabled(false);
            ApiClient.post(requireContext(), "automation", body, new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject res) {
                    if (!isAdded()) return;
                    bind(res);
                    Ui.snack(swipe, getString(R.string.saved));
                }
                @Override public void onError(ApiException e) {
                    if (!isAdded()) return;
                    btnSave.setEnabled(true);
                    Ui.snack(swipe, e.getMessage());
                }
            });
        } catch (JSONException e) {
            // Reached if building or copying the JSON throws; nothing is sent.
            Ui.snack(swipe, getString(R.string.err_generic));
        }
    }

    /** Per-card widget handles plus the rule JSON it was built from. */
    private static final class RuleViews {
        String callType;
        /**
         * The loaded rule, or findRule's stub, that save copies as the base for this card's
         * request entry.
         */
        JSONObject original;
        MaterialSwitch enabled;
        MaterialAutoCompleteTextView channel;
        TextInputEditText message;
        View body;
    }
}
