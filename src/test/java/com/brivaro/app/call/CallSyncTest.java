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

import com.brivaro.app.App;
import com.brivaro.app.AuthTest;
import com.brivaro.app.Session;
import com.brivaro.app.WhatsAppTest;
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
        Robolectric.buildContentProvider(CallLogProvider.class).create("call_log");
        AuthTest.register("9876543210", "secret1");
        account = server.accounts.get(0);
        auto = AutomationApi.of(account);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS);
        sync(); // the first run only sets the baseline
    }

    @After public void tearDown() { server.stop(); }

    private void rule(String type, String channel, String message) throws Exception {
        auto.rules.put(new JSONObject().put("call_type", type).put("enabled", true)
                .put("channel", channel).put("message", message));
    }

    private void call(String phone, int type) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, phone);
        v.put(Calls.CACHED_NAME, "Ravi");
        v.put(Calls.TYPE, type);
        v.put(Calls.DATE, session.getLastCallTs() + 1000);
        v.put(Calls.DURATION, 0);
        Host.app().getContentResolver().insert(Calls.CONTENT_URI, v);
    }

    private static void sync() {
        CallSync.enqueue(Host.app());
        Host.await(() -> {
            try {
                for (WorkInfo w : WorkManager.getInstance(Host.app()).getWorkInfosForUniqueWork("call_sync").get()) {
                    if (!w.getState().isFinished()) return false;
                }
                return true;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private String status(int i) {
        return account.logs.get(i).optString("status");
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test public void missedCallSendsTheRuleBySimOnceWithinTheCooldown() throws Exception {
        assertTrue(session.getLastCallTs() > 0);
        assertFalse(server.received.contains("POST calls"));
        rule("missed", "device_sms", "Hi {name}, {business} missed you. Review: {review_link}");
        rule("incoming", "device_sms", "Thanks for calling");
        call("9811122233", Calls.MISSED_TYPE);
        sync();
        Host.await(() -> "sent".equals(status(0)));
        ShadowSmsManager.TextSmsParams p = sms().getLastSentTextMessageParams();
        assertEquals("9811122233", p.getDestinationAddress());
        assertEquals("Hi Ravi, Asha Bakery missed you. Review: " + server.url() + "r.php?id=1",
                p.getText());
        assertEquals("missed", account.logs.get(0).getString("call_type"));

        sms().clearLastSentTextMessageParams();
        call("9811122233", Calls.INCOMING_TYPE);
        sync();
        assertEquals(2, account.logs.size());
        assertEquals("skipped", status(1));
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test public void simSwitchOffOrNoRuleSendsNothingFromThePhone() throws Exception {
        rule("missed", "device_sms", "Sorry we missed you");
        session.setSimSmsEnabled(false);
        call("9811122233", Calls.MISSED_TYPE);
        call("9822233344", Calls.OUTGOING_TYPE);
        sync();
        Host.await(() -> account.logs.size() == 1 && "skipped".equals(status(0)));
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test public void whatsAppOneTapPostsTheChatNotificationAndServerSmsStaysOnTheServer() throws Exception {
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
        assertEquals(Uri.parse("https://wa.me/919811122233?text=" + Uri.encode("Hello Ravi from Asha Bakery")),
                shadowOf(all.get(0).contentIntent).getSavedIntent().getData());
    }

    @Test public void deviceAutoQueuesTheChatAndTheServiceReportsItSent() throws Exception {
        WaApi.state(account).mode = "device_auto";
        WhatsAppTest.install("com.whatsapp");
        rule("missed", "whatsapp", "Hi {name}");
        call("9811122233", Calls.MISSED_TYPE);
        sync();
        Host.await(() -> WaAutoSend.pending(Host.app()) == 1);
        assertEquals("queued", status(0));
        Intent chat = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("919811122233", chat.getData().getQueryParameter("phone"));
        WhatsAppTest.screen(Robolectric.setupService(WaAutoSend.class), "com.whatsapp", "Hi Ravi");
        Host.await(() -> "sent".equals(status(0)));
        assertEquals(0, WaAutoSend.pending(Host.app()));
    }

    @Test public void monitorRunsInTheForegroundAndSyncsWhenACallEnds() {
        CallMonitorService.start(Host.app());
        assertEquals(CallMonitorService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        ServiceController<CallMonitorService> c = Robolectric.buildService(CallMonitorService.class).create();
        assertEquals(App.CH_MONITOR, shadowOf(c.get()).getLastForegroundNotification().getChannelId());
        call("9811122233", Calls.MISSED_TYPE);
        TelephonyManager tm = Host.app().getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.await(() -> server.received.contains("POST calls"));

        CallMonitorService.stop(Host.app());
        assertEquals(CallMonitorService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }
}
