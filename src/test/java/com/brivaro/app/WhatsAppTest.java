/*
 * Exercises WhatsAppActivity and the WaAutoSend accessibility service against the server from
 * Host.server(), whose per-account WhatsApp state is read back through WaApi. The activity is
 * built through an ActivityController kept in a field, so a test can pause and resume it. The
 * tests cover the server-sent mode list and saving a mode, gateway pairing by code and by QR with
 * polling until linked, a test send, and disconnecting. They also cover device mode, where a
 * queued message opens a WhatsApp chat and WaAutoSend presses send once the chat's input holds
 * that message. The static helpers install and screen are shared with CallSyncTest.
 */
package com.brivaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivaro.app.call.WaAutoSend;
import com.brivaro.app.ui.WhatsAppActivity;
import com.brivaro.start.Host;
import com.brivaro.stubs.StubServer;
import com.brivaro.stubs.WaApi;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhatsAppTest {

    private StubServer server;
    /**
     * The server-side WhatsApp state of the one registered account; tests assert its mode, pairing
     * code and gateway status directly.
     */
    private WaApi.State wa;

    @Before public void setUp() throws Exception {
        server = Host.server();
        AuthTest.register("9876543210", "secret1");
        wa = WaApi.state(server.accounts.get(0));
    }

    @After public void tearDown() { server.stop(); }

    /**
     * Held so a test can drive the lifecycle, as the QR test does with pause and resume.
     */
    private ActivityController<WhatsAppActivity> screen;

    /**
     * Returns once the mode list has rows and the progress view is hidden, so the server's modes
     * and current state are both shown.
     */
    private Activity open() {
        screen = Robolectric.buildActivity(WhatsAppActivity.class).setup();
        Activity a = screen.get();
        // The mode list's first child is the RadioGroup built from the server's answer; both
        // conditions are needed because the list can be filled while loading is still in progress.
        Host.await(() -> ((ViewGroup) a.findViewById(R.id.modeList)).getChildCount() > 0 && !a.findViewById(R.id.progress).isShown());
        return a;
    }

    private static RadioGroup modes(Activity a) {
        return (RadioGroup) ((ViewGroup) a.findViewById(R.id.modeList)).getChildAt(0);
    }

    /** Clicks the mode with the given title in the list the server sent. */
    private static void pick(Activity a, int title) {
        // Matches by visible text, so a disabled mode whose label carries an added reason does not
        // match its plain title.
        RadioGroup g = modes(a);
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof RadioButton && a.getString(title).contentEquals(((RadioButton) v).getText())) v.performClick();
        }
    }

    /** Lets the screen's poll delay pass. */
    private static boolean poll() {
        // Advances the main looper by three seconds, then returns true so it can sit at the head
        // of an && inside Host.await and move time on at each check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return true;
    }

    private void gatewayMode(Activity a) {
        pick(a, R.string.wa_mode_gateway);
        Host.await(() -> a.findViewById(R.id.cardGateway).isShown());
    }

    @Test public void modeListComesFromTheServerAndANewModeIsSaved() {
        // 15 days is 15 × 24 × 3,600,000 = 1,296,000,000 ms taken off the creation time.
        server.accounts.get(0).createdAt -= 15 * 24 * 3_600_000L; // the trial has ended
        Activity a = open();
        // Six modes come from the server; index 2 is the gateway, disabled, with its label
        // carrying the server's reason.
        assertEquals(6, modes(a).getChildCount());
        RadioButton gateway = (RadioButton) modes(a).getChildAt(2);
        assertFalse(gateway.isEnabled());
        assertEquals(a.getString(R.string.wa_mode_unavailable, a.getString(R.string.wa_mode_gateway), "Trial ended"),
                gateway.getText().toString());
        // One-tap is the mode in force before anything is picked, so its card shows first.
        assertTrue(a.findViewById(R.id.cardOnetap).isShown());
        pick(a, R.string.wa_mode_device);
        Host.await(() -> a.findViewById(R.id.cardDevice).isShown());
        // The toast and the server's mode both show that the pick was saved, not just shown.
        assertEquals(a.getString(R.string.wa_mode_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("device_auto", wa.mode);
        assertFalse(a.findViewById(R.id.cardOnetap).isShown());
        // The device card also shows a risk notice that one-tap did not.
        assertTrue(a.findViewById(R.id.txtRisk).isShown());
    }

    @Test public void pairingCodeForTheAgentsPhoneAndAShortPhoneIsRefused() {
        Activity a = open();
        gatewayMode(a);
        // The phone field is prefilled with the registered ten digits prefixed with 91.
        assertEquals("919876543210", MainTest.text(a, R.id.edtPhone));
        a.findViewById(R.id.btnPairCode).performClick();
        Host.await(() -> a.findViewById(R.id.layoutCode).isShown());
        // The code shown is the one the server generated, and the server now reports the gateway
        // as connecting.
        assertEquals(wa.pairingCode, MainTest.text(a, R.id.txtPairCode));
        assertEquals("connecting", wa.gateway);
        assertEquals(a.getString(R.string.wa_gw_connecting), MainTest.text(a, R.id.txtGwStatus));

        ((TextView) a.findViewById(R.id.edtPhone)).setText("12345");
        a.findViewById(R.id.btnPairCode).performClick();
        // A five-digit number is refused in the field's error, before any request is made.
        assertEquals(a.getString(R.string.wa_gw_need_phone), ((TextInputLayout) a.findViewById(R.id.tilPhone)).getError());
        Host.idle();
        // Host.idle lets any queued work finish first, so a request from the short number would
        // have been counted; only the first connect exists.
        assertEquals(1, server.received.stream().filter("POST wa/connect"::equals).count());
    }

    @Test public void qrDecodesPollingTurnsConnectedThenTestAndDisconnect() throws Exception {
        Activity a = open();
        gatewayMode(a);
        a.findViewById(R.id.btnShowQr).performClick();
        Host.await(() -> a.findViewById(R.id.layoutQr).isShown());
        // The QR drawn on screen decodes to the server's QR text.
        assertEquals(wa.qrText, GrowScreensTest.qrText(a));
        // Leaving for WhatsApp to link it pauses the screen; back again, the polling goes on.
        screen.pause().resume();

        // A second poll is sent only after the first answer (still connecting) was shown.
        Host.await(() -> poll() && server.received.stream().filter("GET wa/state"::equals).count() >= 2);
        assertEquals(a.getString(R.string.wa_gw_connecting), MainTest.text(a, R.id.txtGwStatus));
        // WaApi.link marks the account as linked with this number, so a later poll reports it
        // connected.
        WaApi.link(server.accounts.get(0), "919876543210");
        // Polling continues until the linked layout is shown and loading is done; the QR layout
        // must be hidden by then.
        Host.await(() -> poll() && a.findViewById(R.id.layoutLinked).isShown() && !a.findViewById(R.id.progress).isShown());
        assertEquals(a.getString(R.string.wa_gw_connected), MainTest.text(a, R.id.txtGwStatus));
        assertEquals(a.getString(R.string.wa_gw_number, "919876543210"), MainTest.text(a, R.id.txtGwNumber));
        assertFalse(a.findViewById(R.id.layoutQr).isShown());

        a.findViewById(R.id.btnGwTest).performClick();
        // The test send's toast names the linked number.
        Host.await(() -> a.getString(R.string.wa_gw_test_ok, "919876543210").equals(ShadowToast.getTextOfLatestToast()));
        // Disconnecting asks for confirmation first; the positive button confirms it.
        a.findViewById(R.id.btnGwDisconnect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> a.findViewById(R.id.layoutLink).isShown());
        assertEquals(a.getString(R.string.wa_gw_disconnected), MainTest.text(a, R.id.txtGwStatus));
        // Usage reads 1 of WaApi.DAILY_CAP, counting the single test message sent above.
        assertEquals(a.getString(R.string.wa_gw_usage, 1, WaApi.DAILY_CAP), MainTest.text(a, R.id.txtGwUsage));
        // The server's gateway state is back to not_setup after the disconnect.
        assertEquals("not_setup", wa.gateway);
    }

    /**
     * Registers a minimal package with Robolectric's package manager shadow, setting the name on
     * both the PackageInfo and its ApplicationInfo.
     */
    public static void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        shadowOf(Host.app().getPackageManager()).installPackage(p);
    }

    /** Shows the service a WhatsApp chat screen whose input holds the text; returns its send button. */
    public static AccessibilityNodeInfo screen(WaAutoSend service, String pkg, String input) {
        // A root with two children, ids "<pkg>:id/entry" for the input and "<pkg>:id/send" for the
        // button, set as the service's active window.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo entry = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo send = AccessibilityNodeInfo.obtain();
        entry.setViewIdResourceName(pkg + ":id/entry");
        entry.setText(input);
        send.setViewIdResourceName(pkg + ":id/send");
        shadowOf(root).addChild(entry);
        shadowOf(root).addChild(send);
        shadowOf(service).setRootInActiveWindow(root);
        // A content-changed event tagged with pkg is what makes the service look at the window;
        // the returned send node records any actions performed on it.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        e.setPackageName(pkg);
        service.onAccessibilityEvent(e);
        return send;
    }

    /**
     * Installing WhatsApp and listing WaAutoSend in the enabled accessibility services makes
     * device mode report the service as on.
     */
    @Test public void deviceTestQueuesKickOpensTheChatAndTheServicePressesSend() {
        install("com.whatsapp");
        Settings.Secure.putString(Host.app().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.brivaro.app/.call.WaAutoSend");
        Activity a = open();
        pick(a, R.string.wa_mode_device);
        Host.await(() -> a.findViewById(R.id.cardDevice).isShown());
        assertEquals(a.getString(R.string.wa_dev_on), MainTest.text(a, R.id.txtAccStatus));
        a.findViewById(R.id.btnDeviceTest).performClick();
        // The test message is queued, and its chat is opened at once with the WhatsApp package,
        // the 91-prefixed phone and the test text as query parameters.
        assertEquals(1, WaAutoSend.pending(a));
        Intent chat = shadowOf(a).getNextStartedActivity();
        String msg = a.getString(R.string.wa_dev_test_text);
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("919876543210", chat.getData().getQueryParameter("phone"));
        assertEquals(msg, chat.getData().getQueryParameter("text"));

        WaAutoSend service = Robolectric.setupService(WaAutoSend.class);
        // An empty input does not match the queued text, so send is not pressed and the message
        // stays queued.
        assertTrue(shadowOf(screen(service, "com.whatsapp", "")).getPerformedActions().isEmpty());
        AccessibilityNodeInfo send = screen(service, "com.whatsapp", msg);
        // With the queued text in the input, send is clicked exactly once and the queue empties.
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(send).getPerformedActions());
        assertEquals(0, WaAutoSend.pending(a));

        // Behind a queued message the test waits its turn: that chat is not opened again for it.
        WaAutoSend.enqueue(a, "919811122233", "Hi Ravi", "", "", 3);
        a.findViewById(R.id.btnDeviceTest).performClick();
        // The test message is queued behind it (two pending), and no chat is opened for it while
        // another is ahead.
        assertEquals(2, WaAutoSend.pending(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
