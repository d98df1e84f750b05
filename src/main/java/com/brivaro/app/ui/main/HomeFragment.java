/*
 * Shows a home dashboard that fills itself from two server requests, "me" and "dashboard", which
 * load() starts together. A shared pending counter makes the pull-to-refresh spinner stop only
 * after both have answered. The greeting appears first from the user cached in Session and is
 * replaced when "me" returns, which also saves the fresh user back to Session. Server data sets
 * the automation switch through setSwitch, which raises a flag so the switch listener does not
 * send that change back as a user toggle. Permission and battery cards are recomputed on every
 * resume and after the permission dialog, and a successful grant starts call syncing.
 */
package com.brivaro.app.ui.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;
import com.brivaro.app.R;
import com.brivaro.app.Session;
import com.brivaro.app.call.CallMonitorService;
import com.brivaro.app.call.CallSync;
import com.brivaro.app.ui.LogBinder;
import com.brivaro.app.ui.MainActivity;
import com.brivaro.app.ui.WebActivity;
import com.brivaro.app.util.Ui;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Home dashboard: greeting, plan and usage, automation switch, stats grid, permissions, recent activity. */
public class HomeFragment extends Fragment implements MainActivity.Refreshable {

    private SwipeRefreshLayout swipe;
    private TextView txtHello, txtBusiness, txtPlanName, txtPlanDays, txtUsage, txtAutoStatus, txtNoActivity;
    private LinearProgressIndicator usageBar;
    private MaterialSwitch switchAuto;
    private MaterialButton btnUpgrade;
    private View cardPerm, cardBattery;
    private GridLayout gridStats;
    private LinearLayout recentList;

    /**
     * True only while setSwitch changes the switch in code; the checked-change listener ignores
     * events while it is set, so only user taps reach toggleAutomation.
     */
    private boolean bindingSwitch = false;
    /**
     * Number of load() requests still unanswered; load() sets it to 2 and done() lowers it by one
     * for each request, on success or error.
     */
    private int pending = 0;

    /**
     * Registered in a field initializer so the launcher exists before the fragment is created, as
     * registerForActivityResult requires; results go to onPermissionResult.
     */
    private final ActivityResultLauncher<String[]> permLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        swipe = v.findViewById(R.id.swipe);
        txtHello = v.findViewById(R.id.txtHello);
        txtBusiness = v.findViewById(R.id.txtBusiness);
        txtPlanName = v.findViewById(R.id.txtPlanName);
        txtPlanDays = v.findViewById(R.id.txtPlanDays);
        txtUsage = v.findViewById(R.id.txtUsage);
        txtAutoStatus = v.findViewById(R.id.txtAutoStatus);
        txtNoActivity = v.findViewById(R.id.txtNoActivity);
        usageBar = v.findViewById(R.id.usageBar);
        switchAuto = v.findViewById(R.id.switchAuto);
        btnUpgrade = v.findViewById(R.id.btnUpgrade);
        cardPerm = v.findViewById(R.id.cardPerm);
        cardBattery = v.findViewById(R.id.cardBattery);
        gridStats = v.findViewById(R.id.gridStats);
        recentList = v.findViewById(R.id.recentList);

        swipe.setColorSchemeResources(R.color.primary);
        // A pull reruns load(), refreshing the profile, plan and dashboard data together.
        swipe.setOnRefreshListener(this::load);

        // Instant greeting from cached user, refreshed from the server in load().
        Session s = new Session(requireContext());
        bindUser(s.getUser());

        // Staff can't toggle automation.
        if (new Session(requireContext()).isStaff()) {
            switchAuto.setEnabled(false);
        }
        switchAuto.setOnCheckedChangeListener((b, checked) -> {
            if (!bindingSwitch) toggleAutomation(checked);
        });
        btnUpgrade.setOnClickListener(x -> WebActivity.openMagic(requireActivity(),
                "dashboard/billing.php", getString(R.string.grow_billing)));

        v.findViewById(R.id.btnGrantPerm).setOnClickListener(x -> requestPermissions());
        v.findViewById(R.id.btnBattery).setOnClickListener(x -> openBatterySettings());

        // Draws the six tiles with "—" placeholders right away, so the grid has its full shape
        // before the dashboard request returns.
        buildStats(null);
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume because the user may grant permissions or change battery
        // optimization in system settings and then come back.
        updatePermissionCards();
    }

    @Override
    public void refresh() {
        // Skipped without a view, since load() uses view fields that are assigned only in
        // onViewCreated.
        if (getView() != null) load();
    }

    private void bindUser(JSONObject user) {
        String name = user.optString("name", "");
        // Keeps the text before the first space, e.g. "First Last" gives "First"; a name that
        // starts with a space gives an empty first name and so greets with "there".
        String first = name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name;
        txtHello.setText(getString(R.string.hello_fmt, first.isEmpty() ? "there" : first));
        txtBusiness.setText(user.optString("business_name", ""));
    }

    private void load() {
        // Returns when detached, because requireContext() below would throw.
        if (!isAdded()) return;
        swipe.setRefreshing(true);
        // Each callback below calls done() once unless the fragment has been detached, so the
        // spinner stops after the second answer in either order; the next load resets the count to
        // 2 regardless.
        pending = 2;

        ApiClient.get(requireContext(), "me", new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject res) {
                if (!isAdded()) return;
                JSONObject user = res.optJSONObject("user");
                if (user != null) {
                    // Saving the user lets the next onViewCreated greet with current data straight
                    // from Session.
                    new Session(requireContext()).saveUser(user);
                    bindUser(user);
                }
                // Called even when "plan" or "usage" is absent; bindPlan skips each null part and
                // leaves its earlier text.
                bindPlan(res.optJSONObject("plan"), res.optJSONObject("usage"));
                done();
            }

            @Override
            public void onError(ApiException error) {
                if (!isAdded()) return;
                Ui.snack(swipe, error.getMessage());
                done();
            }
        });

        ApiClient.get(requireContext(), "dashboard", new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject res) {
                if (!isAdded()) return;
                buildStats(res.optJSONObject("stats"));
                setSwitch(res.optBoolean("automation_enabled", false));
                bindRecent(res.optJSONArray("recent"));
                done();
            }

            @Override
            public void onError(ApiException error) {
                // A dashboard failure shows no message and only counts toward the spinner; only a
                // failure of "me" raises a snackbar.
                if (!isAdded()) return;
                done();
            }
        });
    }

    private void done() {
        pending--;
        // Using <= 0 and checking swipe for null keeps an extra call harmless.
        if (pending <= 0 && swipe != null) swipe.setRefreshing(false);
    }

    private void bindPlan(JSONObject plan, JSONObject usage) {
        if (plan != null) {
            txtPlanName.setText(plan.optString("name", "—"));
            boolean active = plan.optBoolean("active", false);
            int days = plan.optInt("days_left", 0);
            boolean trial = plan.optBoolean("trial", false);
            // Days left are shown only for an active plan; otherwise an ended or expired string is
            // chosen, with trial variants in both cases.
            txtPlanDays.setText(active
                    ? getString(trial ? R.string.plan_trial_days_fmt : R.string.plan_days_fmt, days)
                    : getString(trial ? R.string.plan_trial_ended : R.string.plan_expired));
            boolean staff = new Session(requireContext()).isStaff();
            // Upgrade shows for non-staff when the plan is inactive or has 7 days or less left.
            btnUpgrade.setVisibility(!staff && (!active || days <= 7) ? View.VISIBLE : View.GONE);
        }
        if (usage != null) {
            int used = usage.optInt("used", 0);
            int limit = usage.optInt("limit", 0);
            txtUsage.setText(getString(R.string.usage_fmt, used, limit));
            // Multiplying as a long keeps used*100 from overflowing int, and min caps the bar at
            // 100: used 37 of 200 gives 3700/200 = 18, used 150 of 100 gives 100. A zero or
            // missing limit shows 0 instead of dividing by zero.
            int pct = limit > 0 ? (int) Math.min(100, (used * 100L) / limit) : 0;
            usageBar.setProgressCompat(pct, true);
        }
    }

    private void setSwitch(boolean on) {
        // setChecked fires the checked-change listener synchronously, so the flag must be up
        // before the call and lowered right after it.
        bindingSwitch = true;
        switchAuto.setChecked(on);
        bindingSwitch = false;
        txtAutoStatus.setText(on ? R.string.automation_on : R.string.automation_off);
    }

    private void toggleAutomation(boolean on) {
        // The status text changes at once; on success the switch follows the server's "enabled"
        // (falling back to the requested value), and on error it is set to the opposite of the
        // request.
        txtAutoStatus.setText(on ? R.string.automation_on : R.string.automation_off);
        JSONObject body = new JSONObject();
        try { body.put("enabled", on); } catch (JSONException ignored) { }
        ApiClient.post(requireContext(), "automation/toggle", body, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject res) {
                if (!isAdded()) return;
                setSwitch(res.optBoolean("enabled", on));
            }

            @Override
            public void onError(ApiException error) {
                if (!isAdded()) return;
                setSwitch(!on); // revert
                Ui.snack(swipe, error.getMessage());
            }
        });
        // Turning on needs the call-tracking permissions.
        if (on && !hasCorePermissions(requireContext())) requestPermissions();
    }

    // ── Stats grid ─────────────────────────────────────────────────

    private void buildStats(@Nullable JSONObject stats) {
        if (!isAdded()) return;
        // keys and labels are paired by index, so both arrays must keep the same length and order;
        // a missing key shows 0 and null stats shows "—" on every tile.
        String[] keys = {"today_calls", "today_sent", "month_sent", "contacts", "review_scans", "card_views"};
        int[] labels = {R.string.stat_today_calls, R.string.stat_today_sent, R.string.stat_month_sent,
                R.string.stat_contacts, R.string.stat_review_scans, R.string.stat_card_views};
        // All tiles are rebuilt on each call, so repeated loads never add duplicates.
        gridStats.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(requireContext());
        for (int i = 0; i < keys.length; i++) {
            View tile = inf.inflate(R.layout.item_stat, gridStats, false);
            ((TextView) tile.findViewById(R.id.txtStatValue))
                    .setText(stats == null ? "—" : String.valueOf(stats.optInt(keys[i], 0)));
            ((TextView) tile.findViewById(R.id.txtStatLabel)).setText(labels[i]);
            // An undefined row spec places tiles in order, and a column weight of 1 with width 0
            // shares each row's width evenly between its tiles.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            lp.width = 0;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // 4dp on every side leaves an 8dp gap between neighbouring tiles.
            int m = Ui.dp(requireContext(), 4);
            lp.setMargins(m, m, m, m);
            gridStats.addView(tile, lp);
        }
    }

    // ── Recent activity ────────────────────────────────────────────

    private void bindRecent(@Nullable JSONArray items) {
        while (recentList.getChildCount() > 1) recentList.removeViewAt(1);
        // The first child of recentList is kept and only rows from an earlier bind are removed
        // above; at most five items are shown, e.g. 12 items give 5 rows.
        int n = items == null ? 0 : Math.min(items.length(), 5);
        txtNoActivity.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        LayoutInflater inf = LayoutInflater.from(requireContext());
        for (int i = 0; i < n; i++) {
            JSONObject o = items.optJSONObject(i);
            // A non-object entry is skipped but still counts toward the five, and the empty text
            // stays hidden because n was above zero.
            if (o == null) continue;
            View row = inf.inflate(R.layout.item_log, recentList, false);
            LogBinder.bind(row, o);
            row.setOnClickListener(x -> {
                // Any row switches to the logs tab rather than opening that entry; the instanceof
                // test also returns false when getActivity() is null.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).selectTab(R.id.nav_logs);
                }
            });
            recentList.addView(row);
        }
    }

    // ── Runtime permissions ────────────────────────────────────────

    public static String[] requiredPermissions() {
        // POST_NOTIFICATIONS is added only on API 33 and above, where it is a runtime permission;
        // SEND_SMS is always requested, though hasCorePermissions does not check it.
        List<String> p = new ArrayList<>();
        p.add(Manifest.permission.READ_PHONE_STATE);
        p.add(Manifest.permission.READ_CALL_LOG);
        p.add(Manifest.permission.SEND_SMS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) p.add(Manifest.permission.POST_NOTIFICATIONS);
        return p.toArray(new String[0]);
    }

    /** True when both phone-state and call-log permissions are granted. */
    public static boolean hasCorePermissions(Context ctx) {
        return granted(ctx, Manifest.permission.READ_PHONE_STATE)
                && granted(ctx, Manifest.permission.READ_CALL_LOG);
    }

    private static boolean granted(Context ctx, String perm) {
        return ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        permLauncher.launch(requiredPermissions());
    }

    private void onPermissionResult(Map<String, Boolean> result) {
        // The result map is not read; the actual grant state is rechecked, so success depends only
        // on the two core permissions.
        if (!isAdded()) return;
        updatePermissionCards();
        if (hasCorePermissions(requireContext())) {
            CallSync.enqueue(requireContext());
            // Sync is always queued after a grant, but the monitor service starts only when
            // Session has background service enabled.
            if (new Session(requireContext()).isBackgroundServiceEnabled()) {
                CallMonitorService.start(requireContext());
            }
        } else {
            Ui.snack(swipe, getString(R.string.perm_denied));
            // If the missing core permission is permanently denied, send the user to the app's
            // settings.
            String missing = granted(requireContext(), Manifest.permission.READ_CALL_LOG)
                    ? Manifest.permission.READ_PHONE_STATE : Manifest.permission.READ_CALL_LOG;
            if (!shouldShowRequestPermissionRationale(missing)) {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", requireContext().getPackageName(), null));
                startActivity(i);
            }
        }
    }

    private void updatePermissionCards() {
        if (getView() == null) return;
        Context ctx = requireContext();
        // SEND_SMS counts as missing only when SIM SMS is enabled in Session; the card shows if a
        // core permission or that one is missing.
        boolean smsMissing = new Session(ctx).isSimSmsEnabled()
                && !granted(ctx, Manifest.permission.SEND_SMS);
        cardPerm.setVisibility(hasCorePermissions(ctx) && !smsMissing ? View.GONE : View.VISIBLE);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager counts as not ignoring, so the battery card stays visible.
        boolean ignoring = pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        cardBattery.setVisibility(ignoring ? View.GONE : View.VISIBLE);
    }

    private void openBatterySettings() {
        // If this settings screen cannot be opened, the catch falls back to the app's details
        // page.
        try {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Exception e) {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", requireContext().getPackageName(), null));
            startActivity(i);
        }
    }
}
