/*
 * Exercises the main screen's five tabs after registering through the app. It covers the home
 * stats and automation switch, a rule built with the insert chips, paged logs, the grow and
 * profile lists, and what a staff login can see. Call logs are added straight into the server's
 * account data, so the screens must fetch them to show them. Tests reopen the main intent to check
 * that a change survives a fresh load. tab, text and s are shared with the other test classes.
 */
package com.brivaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brivaro.start.Host;
import com.brivaro.stubs.Account;
import com.brivaro.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private StubServer server;

    @Before public void setUp() throws Exception { server = Host.server(); }

    @After public void tearDown() { server.stop(); }

    /** Taps the bottom bar's item at a position (home, automation, logs, grow, profile); the tab's view. */
    static View tab(Activity a, int position) {
        // The bar's first child holds the item views, so position indexes them directly: 0 is home
        // and 4 is profile.
        ViewGroup nav = a.findViewById(R.id.bottomNav);
        ((ViewGroup) nav.getChildAt(0)).getChildAt(position).performClick();
        // After idling, the first fragment that is not hidden is taken as the tab now shown; null
        // comes back if every fragment is hidden.
        Host.idle();
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) return f.getView();
        }
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searches the whole window, so views inside the tab fragments are found too.
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Formats a string resource the same way the app does, so asserts compare against localized
     * text rather than literals.
     */
    static String s(int res, Object... args) {
        return Host.app().getString(res, args);
    }

    /**
     * Each entry is a missed call on device_sms with one fixed message; only the name, phone,
     * status and time vary.
     */
    private static void log(Account a, String name, String phone, String status, String at) throws Exception {
        a.logs.add(new JSONObject().put("name", name).put("phone", phone).put("call_type", "missed")
                .put("channel", "device_sms").put("status", status).put("message", "Sorry we missed you")
                .put("created_at", at));
    }

    @Test public void homeShowsTheAccountAndTheAutomationSwitchRoundTrips() throws Exception {
        Intent main = AuthTest.register("9876543210", "secret1");
        Account acc = server.accounts.get(0);
        // Two entries are stamped with the current time and one much earlier, so the screen has
        // both current and older data; the expected stats and usage follow from these three.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        log(acc, "Ravi", "9000000001", "sent", "2020-01-01 10:00:00");
        log(acc, "Ravi", "9000000001", "sent", now);
        log(acc, "", "9000000002", "failed", now);

        Activity a = Host.open(main);
        ViewGroup grid = a.findViewById(R.id.gridStats);
        // Waits until the usage line is filled and the first stat has left its "—" placeholder,
        // since either can still be blank while loading.
        Host.await(() -> text(a, R.id.txtUsage).length() > 0 && !text(grid.getChildAt(0), R.id.txtStatValue).equals("—"));
        assertEquals("Hello, Asha", text(a, R.id.txtHello));
        assertEquals("Free trial", text(a, R.id.txtPlanName));
        assertEquals(s(R.string.plan_trial_days_fmt, 14), text(a, R.id.txtPlanDays));
        assertEquals(s(R.string.usage_fmt, 1, 100), text(a, R.id.txtUsage));
        String[] stats = new String[6];
        for (int i = 0; i < 6; i++) stats[i] = text(grid.getChildAt(i), R.id.txtStatValue);
        assertEquals("[2, 1, 1, 2, 0, 0]", Arrays.toString(stats));
        // The recent list, newest first: a caller without a name shows the number, its status coloured.
        ViewGroup recent = a.findViewById(R.id.recentList);
        assertEquals(4, recent.getChildCount());
        // Row 1 holds the nameless failed call: its title falls back to the phone number, and its
        // status takes the status_failed colour.
        assertEquals("9000000002", text(recent.getChildAt(1), R.id.txtLogTitle));
        TextView status = recent.getChildAt(1).findViewById(R.id.txtLogStatus);
        assertEquals(ContextCompat.getColor(a, R.color.status_failed), status.getCurrentTextColor());

        CompoundButton sw = a.findViewById(R.id.switchAuto);
        assertEquals(s(R.string.automation_on), text(a, R.id.txtAutoStatus));
        // Automation starts on. One click should post automation/toggle, and the reopened screen
        // must then read off with the switch unchecked.
        sw.performClick();
        Host.await(() -> server.received.contains("POST automation/toggle"));
        Activity again = Host.open(main);
        Host.await(() -> text(again, R.id.txtAutoStatus).length() > 0);
        assertEquals(s(R.string.automation_off), text(again, R.id.txtAutoStatus));
        assertFalse(((CompoundButton) again.findViewById(R.id.switchAuto)).isChecked());
    }

    @Test public void aRuleBuiltWithChipsIsSavedAndComesBackButAnEmptyOneIsRefused() {
        Intent main = AuthTest.register("9876543210", "secret1");
        Activity a = Host.open(main);
        tab(a, 1);
        ViewGroup rules = a.findViewById(R.id.rulesContainer);
        // The three rule cards load after the tab opens; index 2 is the one this test edits.
        Host.await(() -> rules.getChildCount() == 3);
        View missed = rules.getChildAt(2);
        // Turning the rule on while its message is empty must fail in the form: the error sits on
        // the message field and nothing is posted.
        missed.findViewById(R.id.switchRule).performClick();
        a.findViewById(R.id.btnSave).performClick();
        EditText msg = missed.findViewById(R.id.inputMessage);
        assertEquals(s(R.string.err_required), String.valueOf(msg.getError()));
        // contains matches whole entries, so a "POST automation/toggle" entry would not count
        // here.
        assertFalse(server.received.contains("POST automation"));

        AutoCompleteTextView drop = missed.findViewById(R.id.dropChannel);
        drop.showDropDown();
        Host.idle();
        // Picks the second channel in the drop-down; after the reload it must read back as
        // ch_whatsapp_onetap.
        drop.setListSelection(1);
        Host.idle();
        drop.performCompletion();
        msg.setText("Hi");
        // The cursor is placed after "Hi" so the name chip inserts there. The text saved after the
        // append and the business chip is asserted after the reload.
        msg.setSelection(2);
        missed.findViewById(R.id.chipName).performClick();
        msg.append(", thanks from");
        missed.findViewById(R.id.chipBusiness).performClick();
        a.findViewById(R.id.btnSave).performClick();
        Host.await(() -> s(R.string.saved).equals(Host.snackbar(a)));

        Activity again = Host.open(main);
        tab(again, 1);
        ViewGroup rules2 = again.findViewById(R.id.rulesContainer);
        Host.await(() -> rules2.getChildCount() == 3);
        View card = rules2.getChildAt(2);
        assertTrue(((CompoundButton) card.findViewById(R.id.switchRule)).isChecked());
        assertEquals(s(R.string.ch_whatsapp_onetap), text(card, R.id.dropChannel));
        assertEquals("Hi {name}, thanks from {business}", text(card, R.id.inputMessage));
        // Rule 0 was never touched and stays off, so saving changed only the edited card.
        assertFalse(((CompoundButton) rules2.getChildAt(0).findViewById(R.id.switchRule)).isChecked());
    }

    @Test public void logsPageThroughMoreThanOnePage() throws Exception {
        Intent main = AuthTest.register("9876543210", "secret1");
        // All 25 logs share one timestamp, and the first row is still expected to be Caller 25.
        for (int n = 1; n <= 25; n++) log(server.accounts.get(0), "Caller " + n, "90000000" + n, "sent", "2026-01-01 10:00:00");
        Activity a = Host.open(main);
        tab(a, 2);
        RecyclerView rv = a.findViewById(R.id.recycler);
        // The first page holds 20. Scrolling to the end loads the other 5, and a further scroll
        // must not fetch again, which leaves exactly two "GET logs" requests.
        Host.await(() -> rv.getAdapter().getItemCount() == 20 && rv.getChildCount() > 0);
        assertEquals("Caller 25", text(rv.getChildAt(0), R.id.txtLogTitle));
        rv.scrollBy(0, 100000);
        Host.await(() -> rv.getAdapter().getItemCount() == 25);
        rv.scrollBy(0, 100000);
        Host.idle();
        assertEquals(2, server.received.stream().filter("GET logs"::equals).count());
    }

    @Test public void growAndProfileForTheOwnerAndTheSwitchesKeepTheirSetting() {
        Intent main = AuthTest.register("9876543210", "secret1");
        Activity a = Host.open(main);
        // The owner sees seven grow entries and four profile actions; the staff test below expects
        // three and two.
        assertEquals(7, ((ViewGroup) tab(a, 3).findViewById(R.id.growList)).getChildCount());
        View p = tab(a, 4);
        Host.await(() -> text(p, R.id.txtPlan).length() > 0);
        assertEquals("Free trial · " + s(R.string.plan_days_fmt, 14), text(p, R.id.txtPlan));
        assertEquals("Asha Verma", text(p, R.id.txtName));
        assertEquals("Asha Bakery", text(p, R.id.txtBusiness));
        assertEquals("9876543210", text(p, R.id.txtContact));
        assertEquals(4, ((ViewGroup) p.findViewById(R.id.actionList)).getChildCount());

        // SIM SMS starts on and one click turns it off. The background switch is clicked once
        // READ_PHONE_STATE is granted. Both settings must hold in a freshly opened screen.
        assertTrue(((CompoundButton) a.findViewById(R.id.switchSimSms)).isChecked());
        a.findViewById(R.id.switchSimSms).performClick();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        a.findViewById(R.id.switchBg).performClick();
        Activity again = Host.open(main);
        tab(again, 4);
        assertFalse(((CompoundButton) again.findViewById(R.id.switchSimSms)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.switchBg)).isChecked());
    }

    @Test public void staffSeeTheirOwnIdentityAndOnlyTheirTools() throws Exception {
        AuthTest.register("9876543210", "secret1");
        new Session(Host.app()).clear();
        // The staff member is added on the server directly and logs in through the login screen,
        // since the owner's session was cleared.
        server.accounts.get(0).addStaff("Meena Das", "9123456780", "staff12");
        Activity login = AuthTest.login("9123456780", "staff12");
        Host.await(login::isFinishing);
        Activity a = Host.follow();
        // The automation switch is disabled and the rules' Save button is gone for staff.
        assertFalse(a.findViewById(R.id.switchAuto).isEnabled());
        tab(a, 1);
        assertEquals(View.GONE, a.findViewById(R.id.btnSave).getVisibility());
        assertEquals(3, ((ViewGroup) tab(a, 3).findViewById(R.id.growList)).getChildCount());
        View p = tab(a, 4);
        Host.await(() -> text(p, R.id.txtPlan).length() > 0);
        assertEquals("Meena Das", text(p, R.id.txtName));
        // The business line uses staff_of with the owner's business, while the name and contact
        // are the staff member's own.
        assertEquals(s(R.string.staff_of, "Asha Bakery"), text(p, R.id.txtBusiness));
        assertEquals("9123456780", text(p, R.id.txtContact));
        assertEquals(2, ((ViewGroup) p.findViewById(R.id.actionList)).getChildCount());
    }
}
