/*
 * Shows the signed-in identity and the settings and actions list for the profile screen.
 * onViewCreated binds views, sets both switches from Session before attaching their listeners,
 * builds the rows, shows the cached user, then calls loadMe to fetch fresh user and plan data. The
 * background switch and the phone permission callback share the binding flag, so that moving the
 * switch from code does not run its listener. Logout clears the session, stops the call service
 * and sync, and restarts at LoginActivity.
 */
package com.brivaro.app.ui.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brivaro.app.ApiClient;
import com.brivaro.app.ApiException;
import com.brivaro.app.R;
import com.brivaro.app.Session;
import com.brivaro.app.call.CallMonitorService;
import com.brivaro.app.ui.AuthHelper;
import com.brivaro.app.ui.MainActivity;
import com.brivaro.app.ui.WebActivity;
import com.brivaro.app.util.Ui;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.json.JSONObject;

/**
 * The profile + settings sheet. Shows who's logged in — for a staff user
 * that's the STAFF member's name with the business underneath, never the
 * business owner's login name. Also holds the SIM-SMS and background-service
 * switches, dashboard / plan links, privacy policy, logout.
 */
public class ProfileFragment extends Fragment implements MainActivity.Refreshable {

    private TextView txtAvatar;
    private TextView txtName;
    private TextView txtBusiness;
    private TextView txtContact;
    private TextView txtPlan;
    private MaterialSwitch switchSimSms;
    private MaterialSwitch switchBg;
    /**
     * True only inside setBg, so the switchBg listener can tell a change made by code from a tap
     * and skip saving or starting the service.
     */
    private boolean binding = false; // guard against listener loops when we init the switch

    /**
     * Launchers are field initializers because registerForActivityResult must be called before the
     * fragment is started. Here a denial only shows a toast: the SIM-SMS switch stays on and the
     * saved setting stays true.
     */
    private final ActivityResultLauncher<String> smsPerm = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                if (!granted && isAdded()) Ui.toast(requireContext(), R.string.perm_denied);
            });

    /**
     * If READ_PHONE_STATE is denied, the switch is turned back off through setBg so the listener
     * does not fire, and the saved setting is set to false to match.
     */
    private final ActivityResultLauncher<String> phonePerm = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // The result can arrive after the fragment is detached, when requireContext would
                // throw.
                if (!isAdded()) return;
                if (granted) {
                    CallMonitorService.start(requireContext());
                } else {
                    setBg(false);
                    new Session(requireContext()).setBackgroundServiceEnabled(false);
                    Ui.toast(requireContext(), R.string.perm_denied);
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        txtAvatar = v.findViewById(R.id.txtAvatar);
        txtName = v.findViewById(R.id.txtName);
        txtBusiness = v.findViewById(R.id.txtBusiness);
        txtContact = v.findViewById(R.id.txtContact);
        txtPlan = v.findViewById(R.id.txtPlan);
        switchSimSms = v.findViewById(R.id.switchSimSms);
        switchBg = v.findViewById(R.id.switchBg);

        ((TextView) v.findViewById(R.id.txtVersion))
                .setText(getString(R.string.version_fmt, "1.0.0"));

        // This one Session instance is captured by both switch listeners below.
        Session s = new Session(requireContext());

        // ── Settings switches ──
        switchSimSms.setChecked(s.isSimSmsEnabled());
        // Both switches get their saved state before their listeners are attached, so this first
        // setting never triggers a save, a permission request or a service start.
        setBg(s.isBackgroundServiceEnabled());

        // The choice is saved before the permission check. Turning the switch on without SEND_SMS
        // asks for it, while turning it off only saves false.
        switchSimSms.setOnCheckedChangeListener((b, on) -> {
            s.setSimSmsEnabled(on);
            if (on && ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                smsPerm.launch(Manifest.permission.SEND_SMS);
            }
        });

        // On, with READ_PHONE_STATE already granted, starts the monitor at once. Without it, the
        // request goes out and phonePerm finishes the job. Off always stops the service.
        switchBg.setOnCheckedChangeListener((b, on) -> {
            if (binding) return; // programmatic
            s.setBackgroundServiceEnabled(on);
            if (on) {
                if (ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    CallMonitorService.start(requireContext());
                } else {
                    phonePerm.launch(Manifest.permission.READ_PHONE_STATE);
                }
            } else {
                CallMonitorService.stop(requireContext());
            }
        });

        // ── Action list (built in code so it adapts to staff vs owner) ──
        LinearLayout actions = v.findViewById(R.id.actionList);
        // Dashboard and plan rows are added only for non-staff logins, so staff see just privacy
        // policy and logout. Rows appear in the order they are added.
        if (!s.isStaff()) {
            addRow(actions, R.drawable.ic_dashboard, R.string.open_dashboard,
                    x -> WebActivity.openMagic(requireActivity(), "dashboard/", getString(R.string.open_dashboard)));
            addRow(actions, R.drawable.ic_wallet, R.string.upgrade_plan,
                    x -> WebActivity.openMagic(requireActivity(), "dashboard/billing.php", getString(R.string.grow_billing)));
        }
        addRow(actions, R.drawable.ic_shield, R.string.privacy_policy,
                x -> startActivity(WebActivity.intent(requireContext(),
                        ApiClient.web("privacy.php"), getString(R.string.privacy_policy))));
        addRow(actions, R.drawable.ic_logout, R.string.logout, x -> confirmLogout());

        // Showing the cached user first fills the screen at once. loadMe then replaces it only if
        // the request succeeds.
        bind(s.getUser());
        loadMe(); // fetch the freshest name / plan
    }

    /**
     * getView is null before onViewCreated and after the view is destroyed, when the text fields
     * are not set.
     */
    @Override
    public void refresh() { if (getView() != null) loadMe(); }

    /**
     * Wraps setChecked in the binding flag so the switchBg listener returns early.
     */
    private void setBg(boolean on) {
        binding = true;
        switchBg.setChecked(on);
        binding = false;
    }

    /**
     * Inflated with attachToRoot false and then added by hand, so each call appends one row at the
     * end of parent.
     */
    private void addRow(LinearLayout parent, int iconRes, int labelRes, View.OnClickListener click) {
        View row = LayoutInflater.from(requireContext()).inflate(R.layout.item_row, parent, false);
        ((ImageView) row.findViewById(R.id.imgRow)).setImageResource(iconRes);
        ((TextView) row.findViewById(R.id.txtRow)).setText(labelRes);
        row.setOnClickListener(click);
        parent.addView(row);
    }

    /**
     * Dereferences user without a null check. A "staff" object takes priority and ends the method
     * early. Otherwise the owner fields fill the same views.
     */
    private void bind(JSONObject user) {
        // The user object carries a "staff" identity when logged in as a staff
        // member (name = the employee, business_name = the workspace), and the
        // owner's own identity on the business login.
        JSONObject staff = user.optJSONObject("staff");
        if (staff != null) {
            String name = staff.optString("name", "");
            txtAvatar.setText(Ui.initial(name));
            txtName.setText(name);
            // The business line is the staff_of string formatted with the workspace's
            // business_name, not the bare name.
            txtBusiness.setText(getString(R.string.staff_of, user.optString("business_name", "")));
            txtContact.setText(staff.optString("phone", ""));
            return;
        }
        String name = user.optString("name", "");
        txtAvatar.setText(Ui.initial(name));
        txtName.setText(name);
        txtBusiness.setText(user.optString("business_name", ""));
        String email = user.optString("email", "");
        // A JSON null read through optString comes back as the text "null", so that text counts as
        // no email. With no email, the contact line is the phone alone. Otherwise it is phone, a
        // spaced dot, then email.
        if ("null".equals(email)) email = "";
        String phone = user.optString("phone", "");
        txtContact.setText(email.isEmpty() ? phone : phone + "  ·  " + email);
    }

    private void loadMe() {
        ApiClient.get(requireContext(), "me", new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject res) {
                // The response may arrive after the fragment is gone, and then the views and
                // requireContext must not be touched.
                if (!isAdded()) return;
                JSONObject user = res.optJSONObject("user");
                if (user != null) {
                    // Saved before binding so the cached user matches what is shown, and the next
                    // opening starts from it.
                    new Session(requireContext()).saveUser(user);
                    bind(user);
                }
                JSONObject plan = res.optJSONObject("plan");
                if (plan != null) {
                    String pn = plan.optString("name", "");
                    // Example: name "Pro", active, days_left 12 gives "Pro · " plus plan_days_fmt
                    // filled with 12. When inactive, the trial flag picks trial-ended text over
                    // expired text.
                    if (plan.optBoolean("active", false)) {
                        pn += " · " + getString(R.string.plan_days_fmt, plan.optInt("days_left", 0));
                    } else {
                        pn += " · " + getString(plan.optBoolean("trial", false)
                                ? R.string.plan_trial_ended : R.string.plan_expired);
                    }
                    txtPlan.setText(pn);
                }
            }
            @Override public void onError(ApiException e) { /* keep cached values */ }
        });
    }

    private void confirmLogout() {
        new MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.logout_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.logout, (d, w) -> logout())
                .show();
    }

    /**
     * The token is read before AuthHelper.signOut clears the session, so it can still be sent to
     * auth/logout, which runs only when one existed.
     */
    private void logout() {
        Context app = requireContext().getApplicationContext();
        String token = new Session(app).getToken();
        if (token != null) {
            ApiClient.fireAndForget(app, "auth/logout", token); // best-effort
        }
        AuthHelper.signOut(requireContext());
    }
}
