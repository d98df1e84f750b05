/*
 * Lets an agent pick how WhatsApp messages go out (a server gateway, on-device accessibility
 * automation, or one-tap) and set up each way. onResume fetches the "wa" state from the server.
 * render then passes it to the mode picker, the gateway card and the usage line, and showPanels
 * shows only the active mode's card. Linking the gateway posts to wa/connect, shows a pairing code
 * or a QR image, and polls wa/state on the main-thread handler until the gateway is connected, the
 * activity finishes, or the poll limit is reached. The busy flag, switched together with the
 * progress bar, stops guarded requests from overlapping, and device-assist state is read fresh
 * from WaAutoSend on every renderDevice.
 */
package com.brivaro.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;
import com.brivaro.app.R;
import com.brivaro.app.Session;
import com.brivaro.app.call.WaAutoSend;
import com.brivaro.app.util.Ui;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhatsAppActivity extends AppCompatActivity {
    /**
     * Delay between state polls; with POLL_MAX at 60, a poll loop lasts at most about 60 × 3 s =
     * 180 s after each startPolling.
     */
    private static final long POLL_MS = 3000;
    private static final int POLL_MAX = 60;

    private View progress;
    private LinearLayout modeList;
    // Active-mode panels (only the chosen one is visible)
    private View cardGateway;
    private View cardDevice;
    private View cardOnetap;
    private View txtRisk;
    // Gateway card
    private TextView txtGwStatus;
    private TextView txtGwNumber;
    private TextView txtGwUsage;
    private TextView txtPairCode;
    private View layoutLink;
    private View layoutCode;
    private View layoutQr;
    private View layoutLinked;
    private ImageView imgQr;
    private TextInputLayout tilPhone;
    private TextInputEditText edtPhone;
    // Device-assist card
    private TextView txtAccStatus;
    private TextView txtQueue;
    private TextView txtPkgLabel;
    private RadioGroup radioPkg;

    /**
     * Changed only through setBusy; saveMode, connect and gatewayTest return at once while it is
     * true, so a second tap during a request is ignored.
     */
    private boolean busy;
    /**
     * Last mode the server reported. Before the first load it is "onetap", and renderModes
     * compares each radio key against it to decide which button is checked and whether a tap needs
     * saving.
     */
    private String mode = "onetap";
    private String gwState = "not_setup";

    /**
     * Bound to the main looper so pollState and its reposts run on the UI thread and can update
     * views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable instance, because removeCallbacks matches by identity. startPolling,
     * onPause and disconnect can cancel a pending poll only because they all pass this same
     * object.
     */
    private final Runnable poll = this::pollState;
    /**
     * Number of pollState runs since the last startPolling, which resets it to zero.
     */
    private int polls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsapp);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.wa_screen_title);
        toolbar.setNavigationOnClickListener(v -> finish());

        progress = findViewById(R.id.progress);
        modeList = findViewById(R.id.modeList);
        cardGateway = findViewById(R.id.cardGateway);
        cardDevice = findViewById(R.id.cardDevice);
        cardOnetap = findViewById(R.id.cardOnetap);
        txtRisk = findViewById(R.id.txtRisk);
        txtGwStatus = findViewById(R.id.txtGwStatus);
        txtGwNumber = findViewById(R.id.txtGwNumber);
        txtGwUsage = findViewById(R.id.txtGwUsage);
        txtPairCode = findViewById(R.id.txtPairCode);
        layoutLink = findViewById(R.id.layoutLink);
        layoutCode = findViewById(R.id.layoutCode);
        layoutQr = findViewById(R.id.layoutQr);
        layoutLinked = findViewById(R.id.layoutLinked);
        imgQr = findViewById(R.id.imgQr);
        tilPhone = findViewById(R.id.tilPhone);
        edtPhone = findViewById(R.id.edtPhone);

        txtAccStatus = findViewById(R.id.txtAccStatus);
        txtQueue = findViewById(R.id.txtQueue);
        txtPkgLabel = findViewById(R.id.txtPkgLabel);
        radioPkg = findViewById(R.id.radioPkg);

        // Pre-fill the pairing-number field with the agent's own phone
        String myPhone = new Session(this).userField("phone").replaceAll("\\D", "");
        if (!myPhone.isEmpty()) {
            edtPhone.setText(myPhone.length() == 10 ? "91" + myPhone : myPhone);
        }

        // ---- Gateway linking (pairing code or QR) ----
        findViewById(R.id.btnPairCode).setOnClickListener(v -> connect(true));
        findViewById(R.id.btnShowQr).setOnClickListener(v -> connect(false));
        findViewById(R.id.btnCopyCode).setOnClickListener(v -> copyCode());
        findViewById(R.id.btnOpenWa).setOnClickListener(v -> openWhatsApp());

        // Gateway controls
        findViewById(R.id.btnGwTest).setOnClickListener(v -> gatewayTest());
        // Disconnect is confirmed first; only the positive button calls disconnect, and cancel
        // does nothing.
        findViewById(R.id.btnGwDisconnect).setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setMessage(R.string.wa_gw_disconnect_confirm)
                        .setPositiveButton(R.string.wa_gw_disconnect, (d, w) -> disconnect())
                        .setNegativeButton(R.string.cancel, null)
                        .show());

        // ---- Device accessibility assist ----
        findViewById(R.id.btnAccOn).setOnClickListener(v -> {
            // If the accessibility settings screen cannot be started, the general Settings screen
            // opens instead.
            try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
            catch (Exception e) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
        });
        findViewById(R.id.btnDeviceTest).setOnClickListener(v -> deviceTest());
        // Re-renders after clearing so the pending count and the clear button hide, since pending
        // is now zero.
        findViewById(R.id.btnClearQueue).setOnClickListener(v -> {
            WaAutoSend.clearQueue(this);
            renderDevice();
        });
        // Saves the chosen app package. This listener also fires when renderDevice calls
        // radioPkg.check, and then it writes back the package already in use.
        radioPkg.setOnCheckedChangeListener((g, id) -> {
            if (id == R.id.rbWa) WaAutoSend.setWhatsAppPackage(this, "com.whatsapp");
            else if (id == R.id.rbWaBiz) WaAutoSend.setWhatsAppPackage(this, "com.whatsapp.w4b");
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes both server state and local device state, so coming back from the system
        // accessibility settings shows the new service status. A link still waiting when the
        // screen paused (the code is entered in WhatsApp) is polled again.
        load();
        renderDevice();
        if ("connecting".equals(gwState)) startPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any scheduled poll so no new wa/state request starts while the screen is not in
        // the foreground.
        handler.removeCallbacks(poll);
    }

    /**
     * Keeps the guard flag and the progress bar in step; every request callback below clears it on
     * both success and error.
     */
    private void setBusy(boolean b) {
        busy = b;
        progress.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    // ---- State + rendering ----

    private void load() {
        // Shows progress, then fetches the whole WhatsApp state; success goes through render and
        // failure only shows the error message as a toast.
        setBusy(true);
        ApiClient.get(this, "wa", new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject res) {
                // Replies can arrive after the user has left, so a finishing activity ignores them
                // and leaves its views alone.
                if (isFinishing()) return;
                setBusy(false);
                render(res);
            }
            @Override public void onError(ApiException e) {
                if (isFinishing()) return;
                setBusy(false);
                Ui.toast(WhatsAppActivity.this, e.getMessage());
            }
        });
    }

    private void render(JSONObject res) {
        // Updates mode first, because renderModes and showPanels both read it.
        mode = res.optString("mode", "onetap");
        renderModes(res.optJSONArray("modes"));
        JSONObject gw = res.optJSONObject("gateway");
        // The isNull check turns a JSON null number into an empty string instead of the text
        // "null". The gateway card keeps its previous content when the "gateway" object is absent.
        if (gw != null) renderGateway(gw.optString("state", "not_setup"),
                gw.isNull("number") ? "" : gw.optString("number"));
        // A daily_cap of 0 or a missing one hides the usage line; the text is still filled with
        // sent_today and the cap.
        int cap = res.optInt("daily_cap", 0);
        txtGwUsage.setVisibility(cap > 0 ? View.VISIBLE : View.GONE);
        txtGwUsage.setText(getString(R.string.wa_gw_usage, res.optInt("sent_today", 0), cap));
        showPanels();
    }

    /** Build the mode picker from the server-provided list. */
    private void renderModes(JSONArray modes) {
        // Rebuilds the picker from scratch on every render, so old buttons never pile up; a null
        // list leaves the picker empty.
        modeList.removeAllViews();
        if (modes == null) return;
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < modes.length(); i++) {
            JSONObject m = modes.optJSONObject(i);
            // Entries that are not JSON objects are skipped without adding a row.
            if (m == null) continue;
            String key = m.optString("key");
            boolean available = m.optBoolean("available", true);
            int title, sub;
            // Any key other than gateway and device_auto, including "onetap", uses the one-tap
            // title and description.
            switch (key) {
                case "gateway":     title = R.string.wa_mode_gateway;     sub = R.string.wa_mode_gateway_sub;     break;
                case "device_auto": title = R.string.wa_mode_device;      sub = R.string.wa_mode_device_sub;      break;
                default:            title = R.string.wa_mode_onetap;      sub = R.string.wa_mode_onetap_sub;      break;
            }

            MaterialRadioButton rb = new MaterialRadioButton(this);
            // Each button needs a distinct id so the RadioGroup can track the checked one and
            // uncheck the others.
            rb.setId(View.generateViewId());
            String label = getString(title);
            // An unavailable mode shows its title formatted with the server's reason and is
            // disabled, so it cannot be picked.
            if (!available) label = getString(R.string.wa_mode_unavailable, label, m.optString("reason", ""));
            rb.setText(label);
            rb.setTextColor(ContextCompat.getColor(this, R.color.ink));
            rb.setTextSize(15);
            rb.setEnabled(available);
            rb.setChecked(key.equals(mode));
            // Tapping the mode already active does nothing; a different key goes to saveMode,
            // whose error path reloads so the check goes back to the server's mode.
            rb.setOnClickListener(v -> {
                if (!key.equals(mode)) saveMode(key);
            });
            group.addView(rb);

            // The description is a plain TextView placed after its button inside the same group;
            // only the buttons take part in checking.
            TextView desc = new TextView(this);
            desc.setText(sub);
            desc.setTextColor(ContextCompat.getColor(this, R.color.muted));
            desc.setTextSize(12.5f);
            // The 32 dp left padding lines the description up under the button text, and the 8 dp
            // bottom padding separates the entries.
            desc.setPadding(Ui.dp(this, 32), 0, 0, Ui.dp(this, 8));
            desc.setEnabled(available);
            group.addView(desc);
        }
        modeList.addView(group);
    }

    /** Show only the panel for the active mode + the risk note. */
    private void showPanels() {
        // Any mode other than gateway or device_auto shows the one-tap card, and the risk note
        // appears for both automated modes.
        boolean gw = "gateway".equals(mode);
        boolean dev = "device_auto".equals(mode);
        cardGateway.setVisibility(gw ? View.VISIBLE : View.GONE);
        cardDevice.setVisibility(dev ? View.VISIBLE : View.GONE);
        cardOnetap.setVisibility(gw || dev ? View.GONE : View.VISIBLE);
        txtRisk.setVisibility(gw || dev ? View.VISIBLE : View.GONE);
        // The device card reads live service and queue state, so it is refreshed whenever it
        // becomes visible.
        if (dev) renderDevice();
    }

    private void renderGateway(String state, String number) {
        gwState = state;
        // Any state other than connected or connecting, such as not_setup, is shown as
        // disconnected with the status_failed colour.
        boolean connected = "connected".equals(state);
        boolean connecting = "connecting".equals(state);
        txtGwStatus.setText(connected ? R.string.wa_gw_connected
                : connecting ? R.string.wa_gw_connecting : R.string.wa_gw_disconnected);
        txtGwStatus.setTextColor(ContextCompat.getColor(this,
                connected ? R.color.status_sent : connecting ? R.color.status_queued : R.color.status_failed));

        // The number appears only when connected and non-empty; the text is set either way.
        txtGwNumber.setVisibility(connected && !number.isEmpty() ? View.VISIBLE : View.GONE);
        txtGwNumber.setText(getString(R.string.wa_gw_number, number));

        layoutLinked.setVisibility(connected ? View.VISIBLE : View.GONE);
        layoutLink.setVisibility(connected ? View.GONE : View.VISIBLE);
        // Code and QR are hidden only once connected. Otherwise they stay as connect left them, so
        // the code or QR stays on screen while polling.
        if (connected) {
            layoutCode.setVisibility(View.GONE);
            layoutQr.setVisibility(View.GONE);
        }
    }

    private void renderDevice() {
        if (txtAccStatus == null) return; // called before the views are bound
        boolean on = WaAutoSend.isServiceEnabled(this);
        txtAccStatus.setText(on ? R.string.wa_dev_on : R.string.wa_dev_off);
        txtAccStatus.setTextColor(ContextCompat.getColor(this, on ? R.color.status_sent : R.color.status_failed));
        findViewById(R.id.btnAccOn).setVisibility(on ? View.GONE : View.VISIBLE);
        findViewById(R.id.txtAccSteps).setVisibility(on ? View.GONE : View.VISIBLE);

        // Both packages are checked, because the chooser is offered only when both apps are
        // installed.
        boolean wa = WaAutoSend.isInstalled(this, "com.whatsapp");
        boolean biz = WaAutoSend.isInstalled(this, "com.whatsapp.w4b");
        String pkg = WaAutoSend.whatsAppPackage(this);
        // A null package means no app was found: a no-app label shows and the chooser is hidden.
        if (pkg == null) {
            txtPkgLabel.setText(R.string.wa_dev_no_wa);
            txtPkgLabel.setVisibility(View.VISIBLE);
            radioPkg.setVisibility(View.GONE);
        } else {
            txtPkgLabel.setText(R.string.wa_dev_app);
            // With only one app installed there is nothing to choose, so the chooser and its label
            // hide.
            radioPkg.setVisibility(wa && biz ? View.VISIBLE : View.GONE);
            txtPkgLabel.setVisibility(wa && biz ? View.VISIBLE : View.GONE);
            radioPkg.check("com.whatsapp.w4b".equals(pkg) ? R.id.rbWaBiz : R.id.rbWa);
        }
        // Count of device messages still queued; the queue line and the clear button appear only
        // when it is above zero.
        int pending = WaAutoSend.pending(this);
        txtQueue.setText(getString(R.string.wa_dev_queue, pending));
        txtQueue.setVisibility(pending > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnClearQueue).setVisibility(pending > 0 ? View.VISIBLE : View.GONE);
    }

    private void saveMode(String newMode) {
        if (busy) return;
        setBusy(true);
        JSONObject body = new JSONObject();
        // put only throws for a null name or a non-finite number, so a string value under a fixed
        // key cannot fail here.
        try { body.put("mode", newMode); } catch (JSONException ignored) {}
        ApiClient.post(this, "wa/mode", body, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject res) {
                if (isFinishing()) return;
                setBusy(false);
                render(res);
                Ui.toast(WhatsAppActivity.this, R.string.wa_mode_saved);
            }
            @Override public void onError(ApiException e) {
                if (isFinishing()) return;
                setBusy(false);
                Ui.toast(WhatsAppActivity.this, e.getMessage());
                load(); // revert the radio to the server's mode
            }
        });
    }

    // ---- Connect / link ----

    private void connect(boolean usePairCode) {
        // A tap during another request is dropped, and an invalid phone returns before busy is
        // set.
        if (busy) return;
        JSONObject b = new JSONObject();
        if (usePairCode) {
            String n = edtPhone.getText() != null
                    ? edtPhone.getText().toString().replaceAll("\\D", "") : "";
            // After stripping non-digits, fewer than 10 digits ("12345", for example) shows a
            // field error and sends nothing.
            if (n.length() < 10) {
                tilPhone.setError(getString(R.string.wa_gw_need_phone));
                return;
            }
            if (n.length() == 10) n = "91" + n;
            tilPhone.setError(null);
            try { b.put("phone", n); } catch (JSONException ignored) {}
        }
        setBusy(true);
        ApiClient.post(this, "wa/connect", b, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject res) {
                if (isFinishing()) return;
                setBusy(false);
                String state = res.optString("state", "connecting");
                // Already connected: the card is shown as linked and no polling starts.
                if ("connected".equals(state)) {
                    renderGateway(state, res.isNull("number") ? "" : res.optString("number"));
                    return;
                }
                // Not linked yet — show the code or QR; keep polling either way
                renderGateway("connecting", "");
                String code = res.isNull("pairing_code") ? "" : res.optString("pairing_code");
                // If a pairing code was asked for but none came back, the QR from the same reply
                // is tried instead.
                if (usePairCode && !code.isEmpty()) {
                    txtPairCode.setText(code);
                    layoutCode.setVisibility(View.VISIBLE);
                    layoutQr.setVisibility(View.GONE);
                } else {
                    Bitmap bmp = decodeQr(res.isNull("qr") ? "" : res.optString("qr"));
                    // When the QR cannot be decoded, neither view changes, but polling still
                    // starts.
                    if (bmp != null) {
                        imgQr.setImageBitmap(bmp);
                        layoutQr.setVisibility(View.VISIBLE);
                        layoutCode.setVisibility(View.GONE);
                    }
                }
                startPolling();
            }
            @Override public void onError(ApiException e) {
                if (isFinishing()) return;
                setBusy(false);
                Ui.toast(WhatsAppActivity.this, e.getMessage());
            }
        });
    }

    static Bitmap decodeQr(String dataUrl) {
        // Returns null for a null or empty input, so callers need only one null check.
        if (dataUrl == null || dataUrl.isEmpty()) return null;
        try {
            // Drops everything up to the first comma: "data:image/png;base64,AAAA" leaves "AAAA",
            // and input with no comma is decoded whole.
            int comma = dataUrl.indexOf(',');
            String b64 = comma >= 0 ? dataUrl.substring(comma + 1) : dataUrl;
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void startPolling() {
        // Resets the counter and removes any queued poll so repeated connect taps never run two
        // loops at once.
        polls = 0;
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, POLL_MS);
    }

    private void pollState() {
        // Post-increment lets runs go ahead while polls is 0 through 59, which makes 60 requests;
        // returning without reposting ends the loop. A run while paused (posted by a reply that came
        // after onPause) ends it too; onResume starts polling again.
        if (isFinishing() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                || polls++ >= POLL_MAX) return;
        ApiClient.get(this, "wa/state", new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject res) {
                if (isFinishing()) return;
                String state = res.optString("state");
                // On connected, shows the number, confirms with a toast and reloads everything,
                // and does not repost, which ends the loop.
                if ("connected".equals(state)) {
                    renderGateway(state, res.isNull("number") ? "" : res.optString("number"));
                    Ui.toast(WhatsAppActivity.this, R.string.wa_gw_linked_toast);
                    load();
                } else {
                    handler.postDelayed(poll, POLL_MS);
                }
            }
            @Override public void onError(ApiException e) {
                // Errors keep polling, and each retry still counts toward POLL_MAX.
                if (!isFinishing()) handler.postDelayed(poll, POLL_MS);
            }
        });
    }

    private void copyCode() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("code",
                    txtPairCode.getText().toString().replace("-", "")));
            Ui.toast(this, R.string.wa_gw_copied);
        }
    }

    private void openWhatsApp() {
        // Open the device's WhatsApp so the agent can link Linked Devices.
        Intent i = null;
        String pkg = WaAutoSend.whatsAppPackage(this);
        // getLaunchIntentForPackage gives null for a package with no launchable activity, which
        // leads to the same toast as having no app.
        if (pkg != null) i = getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) {
            Ui.toast(this, R.string.wa_dev_no_wa);
            return;
        }
        startActivity(i);
    }

    // ---- Gateway controls ----

    private void gatewayTest() {
        if (busy) return;
        setBusy(true);
        ApiClient.post(this, "wa/test", new JSONObject(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject res) {
                if (isFinishing()) return;
                setBusy(false);
                // Shows the target the server reports in sent_to.
                Ui.toast(WhatsAppActivity.this,
                        getString(R.string.wa_gw_test_ok, res.optString("sent_to")));
            }
            @Override public void onError(ApiException e) {
                if (isFinishing()) return;
                setBusy(false);
                Ui.toast(WhatsAppActivity.this, e.getMessage());
                // Reloads after a failed test so the status shows the server's current gateway
                // state.
                load();
            }
        });
    }

    private void disconnect() {
        setBusy(true);
        ApiClient.post(this, "wa/disconnect", new JSONObject(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject res) {
                if (isFinishing()) return;
                setBusy(false);
                // Stops polling so a queued poll cannot mark the card as connected after the
                // disconnect.
                handler.removeCallbacks(poll);
                // renderGateway hides code and QR only when connected, so they are cleared here
                // before render shows the disconnected state.
                layoutCode.setVisibility(View.GONE);
                layoutQr.setVisibility(View.GONE);
                render(res);
            }
            @Override public void onError(ApiException e) {
                if (isFinishing()) return;
                setBusy(false);
                Ui.toast(WhatsAppActivity.this, e.getMessage());
            }
        });
    }

    // ---- Device assist test ----

    private void deviceTest() {
        // Checks run in order (service enabled, app present, profile phone) and each failure shows
        // its own toast and stops.
        if (!WaAutoSend.isServiceEnabled(this)) {
            Ui.toast(this, R.string.wa_dev_need_on);
            return;
        }
        if (WaAutoSend.whatsAppPackage(this) == null) {
            Ui.toast(this, R.string.wa_dev_no_wa);
            return;
        }
        // Queue a test message to the agent's own number.
        String phone = new Session(this).userField("phone").replaceAll("\\D", "");
        // Empty when the profile has no digits, so nothing is queued.
        if (phone.isEmpty()) {
            Ui.toast(this, R.string.wa_dev_no_phone);
            return;
        }
        if (phone.length() == 10) phone = "91" + phone;
        // Queues a test message to the agent's own normalized number, then calls WaAutoSend.kick
        // after the toast when it is first in the queue; else it goes out in its turn.
        WaAutoSend.enqueue(this, phone, getString(R.string.wa_dev_test_text), "", "", 0);
        Ui.toast(this, R.string.wa_dev_test_started);
        if (WaAutoSend.pending(this) == 1) WaAutoSend.kick(this);
    }
}
