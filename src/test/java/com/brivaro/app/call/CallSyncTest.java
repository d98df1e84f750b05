/*
 * Runs CallSync against a call log held in the test's own provider and the server from
 * Host.server(), whose automation rules and call logs are read per account. Each call is inserted
 * just after Session's last-seen call time. sync() enqueues the unique "call_sync" work and waits
 * until every run of it has finished, after which the tests read the server's log entries and
 * Robolectric's SMS and notification shadows. The tests cover SIM SMS with a per-number cooldown,
 * the SIM switch, WhatsApp one-tap notifications next to server SMS, and device-auto chats opened
 * in turn and given up after repeated opens. A last test covers the foreground call monitor and
 * the session ending on a 401.
 */
package com.brivaro.app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.brivaro.app.ApiClient;
import com.brivaro.app.App;
import com.brivaro.app.R;
import com.brivaro.app.AuthTest;
import com.brivaro.app.Session;
import com.brivaro.app.WhatsAppTest;
import com.brivaro.app.ui.LoginActivity;
import com.brivaro.start.Host;
import com.brivaro.stubs.Account;
import com.brivaro.stubs.AutomationApi;
import com.brivaro.stubs.StubServer;
import com.brivaro.stubs.WaApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallSyncTest {

    /** The phone's call log: what the test puts in, read back newer than the asked date. */
    public static class CallLogProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            for (ContentValues v : rows) {
                if (v.getAsLong(Calls.DATE) <= Long.parseLong(args[0])) continue;
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) row[i] = v.get(cols[i]);
                c.addRow(row);
            }
            return c;
        }

        /**
         * Inserts only append and return the given URI unchanged; update and delete change
         * nothing.
         */
        @Override public Uri insert(Uri u, ContentValues v) { rows.add(v); return u; }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private StubServer server;
    private Account account;
    private AutomationApi.Settings auto;
    private Session session;

    @Before public void setUp() throws Exception {
        server = Host.server();
        session = new Session(Host.app());
        // Registered under the "call_log" authority, the one Calls.CONTENT_URI uses, so both the
        // app's reads and call()'s inserts reach this provider.
        Robolectric.buildContentProvider(CallLogProvider.class).create("call_log");
        AuthTest.register("9876543210", "secret1");
        account = server.accounts.get(0);
        auto = AutomationApi.of(account);
        // Permissions are granted before the first sync, so that run already sees SMS and
        // notifications allowed.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS);
        sync(); // the first run only sets the baseline
    }

    @After public void tearDown() { server.stop(); }

    private void rule(String type, String channel, String message) throws Exception {
        auto.rules.put(new JSONObject().put("call_type", type).put("enabled", true)
                .put("channel", channel).put("message", message));
    }

    /**
     * Every call is dated one second after the current baseline, so calls inserted before the same
     * sync share one timestamp, and a call inserted after a sync is newer than the baseline that
     * sync moved.
     */
    private void call(String phone, int type) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, phone);
        v.put(Calls.CACHED_NAME, "Ravi");
        v.put(Calls.TYPE, type);
        v.put(Calls.DATE, session.getLastCallTs() + 1000);
        v.put(Calls.DURATION, 0);
        Host.app().getContentResolver().insert(Calls.CONTENT_URI, v);
    }

    /**
     * get() blocks on the work query; a failure is turned into an AssertionError so it fails the
     * test instead of needing a throws clause.
     */
    private static List<WorkInfo> works() {
        try {
            return WorkManager.getInstance(Host.app()).getWorkInfosForUniqueWork("call_sync").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * allMatch is true for an empty list, so the wait depends on enqueue having registered the
     * work before the first check.
     */
    private static void sync() {
        CallSync.enqueue(Host.app());
        Host.await(() -> works().stream().allMatch(w -> w.getState().isFinished()));
    }

    /**
     * optString gives "" when the entry has no status, so a comparison with "sent" fails instead
     * of throwing.
     */
    private String status(int i) {
        return account.logs.get(i).optString("status");
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test public void missedCallSendsTheRuleBySimOnceWithinTheCooldown() throws Exception {
        // The setUp sync set a baseline without uploading any calls.
        assertTrue(session.getLastCallTs() > 0);
        assertFalse(server.received.contains("POST calls"));
        rule("missed", "device_sms", "Hi {name}, {business} missed you. Review: {review_link}");
        rule("incoming", "device_sms", "Thanks for calling");
        call("9811122233", Calls.MISSED_TYPE);
        sync();
        Host.await(() -> "sent".equals(status(0)));
        ShadowSmsManager.TextSmsParams p = sms().getLastSentTextMessageParams();
        assertEquals("9811122233", p.getDestinationAddress());
        // {name} comes from the cached caller name, {business} from the account, and {review_link}
        // from the server's URL with the account's id.
        assertEquals("Hi Ravi, Asha Bakery missed you. Review: " + server.url() + "r.php?id=1",
                p.getText());
        assertEquals("missed", account.logs.get(0).getString("call_type"));

        sms().clearLastSentTextMessageParams();
        // A second call from the same number within the cooldown is logged as skipped and sends no
        // SMS, even though an incoming rule exists.
        call("9811122233", Calls.INCOMING_TYPE);
        sync();
        assertEquals(2, account.logs.size());
        assertEquals("skipped", status(1));
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test public void simSwitchOffOrNoRuleSendsNothingFromThePhone() throws Exception {
        rule("missed", "device_sms", "Sorry we missed you");
        // With the SIM switch off, the missed call is logged as skipped; the outgoing call has no
        // rule and adds no log entry, so there is one entry.
        session.setSimSmsEnabled(false);
        call("9811122233", Calls.MISSED_TYPE);
        call("9822233344", Calls.OUTGOING_TYPE);
        sync();
        Host.await(() -> account.logs.size() == 1 && "skipped".equals(status(0)));
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test public void whatsAppOneTapPostsTheChatNotificationAndServerSmsStaysOnTheServer() throws Exception {
        // The channel "both" yields two entries, WhatsApp first and SMS second; the SMS is marked
        // sent by the server and never leaves the phone.
        rule("missed", "both", "Hello {name} from {business}");
        call("9811122233", Calls.MISSED_TYPE);
        sync();
        Host.await(() -> account.logs.size() == 2 && "sent".equals(status(0)));
        assertEquals("whatsapp", account.logs.get(0).getString("channel"));
        assertEquals("sms", account.logs.get(1).getString("channel"));
        assertEquals("sent", status(1));
        assertNull(sms().getLastSentTextMessageParams());
        List<Notification> all = shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        // The one-tap link embeds the filled-in message, URI-encoded.
        assertEquals(Uri.parse("https://wa.me/919811122233?text=" + Uri.encode("Hello Ravi from Asha Bakery")),
                shadowOf(all.get(0).contentIntent).getSavedIntent().getData());

        // With notifications refused nothing is posted, so the message is not reported sent.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission denied, this call adds entries 2 and 3, and the WhatsApp one at
        // index 2 is skipped.
        call("9822233344", Calls.MISSED_TYPE);
        sync();
        Host.await(() -> account.logs.size() == 4 && "skipped".equals(status(2)));
    }

    @Test public void deviceAutoOpensEachChatInTurnAndGivesUpOneNeverSentAfterItsTries() throws Exception {
        // Device-auto with both WhatsApp apps installed and w4b chosen, so each chat must open in
        // w4b.
        WaApi.state(account).mode = "device_auto";
        WhatsAppTest.install("com.whatsapp");
        WhatsAppTest.install("com.whatsapp.w4b");
        WaAutoSend.setWhatsAppPackage(Host.app(), "com.whatsapp.w4b");
        rule("missed", "whatsapp", "Hi {name}");
        call("9811122233", Calls.MISSED_TYPE);
        call("9822233344", Calls.MISSED_TYPE);
        sync();
        // Both messages are queued before any is sent, and the first log entry reads queued.
        Host.await(() -> WaAutoSend.pending(Host.app()) == 2);
        assertEquals("queued", status(0));
        WaAutoSend service = Robolectric.setupService(WaAutoSend.class);
        for (int i = 0; i < 2; i++) {
            // Exactly one chat is open at a time: the second getNextStartedActivity is null until
            // the current message is sent.
            Intent chat = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals("com.whatsapp.w4b", chat.getPackage());
            assertEquals(i == 0 ? "919811122233" : "919822233344", chat.getData().getQueryParameter("phone"));
            assertNull(shadowOf(Host.app()).getNextStartedActivity());
            // Only the chosen WhatsApp's chat is pressed.
            assertTrue(shadowOf(WhatsAppTest.screen(service, "com.whatsapp", "Hi Ravi")).getPerformedActions().isEmpty());
            // Pressing send in the chosen app's chat marks this entry sent and lets the next chat
            // open.
            WhatsAppTest.screen(service, "com.whatsapp.w4b", "Hi Ravi");
            int n = i;
            Host.await(() -> "sent".equals(status(n)));
        }

        // A chat never sent is opened once a sync, and given up as failed once its three opens were used.
        call("9833344455", Calls.MISSED_TYPE);
        // Each sync opens the unsent chat once: opens 1 to 3 keep it queued and start a chat, and
        // the fourth sync marks it failed and starts nothing. Later syncs each get an outgoing
        // call, which has no rule.
        for (int open = 1; open <= 4; open++) {
            if (open > 1) call("9844455566", Calls.OUTGOING_TYPE);
            sync();
            String wanted = open <= 3 ? "queued" : "failed";
            Host.await(() -> wanted.equals(status(2)));
            assertEquals(open <= 3, shadowOf(Host.app()).getNextStartedActivity() != null);
        }
    }

    @Test public void monitorRunsInTheForegroundSyncsWhenACallEndsAndStopsWhenTheSessionEnds() {
        // create() alone puts the service in the foreground on the monitor channel.
        ServiceController<CallMonitorService> c = Robolectric.buildService(CallMonitorService.class).create();
        assertEquals(App.CH_MONITOR, shadowOf(c.get()).getLastForegroundNotification().getChannelId());
        call("9811122233", Calls.MISSED_TYPE);
        TelephonyManager tm = Host.app().getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A call going from ringing to idle makes the monitor upload calls without waiting for
        // scheduled work.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.await(() -> server.received.contains("POST calls"));
        // Waiting for the work to finish keeps this upload's run apart from the next one.
        sync(); // the upload is done

        // The session ended on the server: the next upload's 401 returns to login and stops the monitor and the sync.
        ApiClient.fireAndForget(Host.app(), "auth/logout", session.getToken());
        Host.await(() -> server.received.contains("POST auth/logout"));
        call("9822233344", Calls.MISSED_TYPE);
        // This sync's upload gets a 401; the session is cleared, a toast is shown, login is
        // started, the monitor is stopped and the call_sync work is cancelled.
        sync();
        assertFalse(session.isLoggedIn());
        assertEquals(Host.app().getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CallMonitorService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(works().stream().anyMatch(w -> w.getState() == WorkInfo.State.CANCELLED));
    }
}
