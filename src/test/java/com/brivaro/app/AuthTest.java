/*
 * Drives the login and registration screens under Robolectric against a test server taken from
 * Host.server before each test and stopped after it. register walks from the launcher through
 * login into registration and returns the intent that registration started. login fills and
 * submits the login form and returns at once, so callers must wait for the outcome themselves. The
 * tests cover a register, log out and log in round trip, a wrong password, empty fields and an
 * unreachable server. They check the stored session, the snackbar or toast shown, and the requests
 * the server received.
 */
package com.brivaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivaro.app.ui.LoginActivity;
import com.brivaro.app.ui.MainActivity;
import com.brivaro.start.Host;
import com.brivaro.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    private StubServer server;

    @Before public void setUp() throws Exception { server = Host.server(); }

    @After public void tearDown() { server.stop(); }

    /**
     * The text is set straight on the view, with no key events; the material input fields are
     * TextViews, so the cast holds for them.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Registers through the app's own screens, starting from the launcher; returns the new main screen's intent. */
    public static Intent register(String phone, String password) {
        Host.launch();
        Activity login = Host.follow();
        login.findViewById(R.id.linkRegister).performClick();
        Activity reg = Host.follow();
        type(reg, R.id.inputName, "Asha Verma");
        type(reg, R.id.inputBusiness, "Asha Bakery");
        type(reg, R.id.inputCategory, "Restaurant");
        type(reg, R.id.inputPhone, phone);
        type(reg, R.id.inputPassword, password);
        reg.findViewById(R.id.btnRegister).performClick();
        // Registration finishes its screen once it is done, so waiting on isFinishing means the
        // answer has arrived. The screen it started is then read from the shadow.
        Host.await(reg::isFinishing);
        return shadowOf(reg).getNextStartedActivity();
    }

    /**
     * Returns right after the click, while the request may still be running.
     */
    static Activity login(String login, String password) {
        Activity a = Host.open(new Intent(Host.app(), LoginActivity.class));
        type(a, R.id.inputLogin, login);
        type(a, R.id.inputPassword, password);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    @Test public void registerLogoutAndLogInAgain() {
        Intent main = register("98765 43210", "secret1");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Session s = new Session(Host.app());
        assertEquals("Asha Bakery", s.userField("business_name"));
        // The token is kept so the test can later confirm that logging out made the server drop
        // it.
        String token = s.getToken();

        Activity m = Host.open(main);
        // Tab 4 is the profile. Its last action row asks to log out, and the dialog's positive
        // button confirms it.
        MainTest.tab(m, 4);
        LinearLayout rows = m.findViewById(R.id.actionList);
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(s.isLoggedIn());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        // Revocation on the server can finish after the local session is cleared, so this waits
        // rather than asserts.
        Host.await(() -> server.accountByToken(token) == null);

        // The phone is typed here without the space that registration used, so this passes only if
        // the server matches the account on digits alone.
        Activity a = login("9876543210", "secret1");
        Host.await(a::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isLoggedIn());
    }

    @Test public void wrongPasswordShowsTheServersMessage() {
        register("9876543210", "secret1");
        // Only the local session is cleared; the account stays on the server, so the next login
        // meets a real password check.
        new Session(Host.app()).clear();
        Activity a = login("9876543210", "nope123");
        Host.await(() -> Host.snackbar(a) != null);
        assertEquals("Wrong phone/email or password", Host.snackbar(a));
        assertFalse(new Session(Host.app()).isLoggedIn());
        // The re-enabled button shows that onError ran setLoading(false).
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test public void emptyFieldsSendNothing() {
        Activity a = login("", "");
        assertEquals(Host.app().getString(R.string.err_required), ShadowToast.getTextOfLatestToast());
        // Entries in server.received read like "POST auth/login", and contains matches whole
        // entries.
        assertFalse(server.received.contains("POST auth/login"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void noServerIsANetworkError() {
        // With the server stopped first, the login request cannot connect, and the snackbar is
        // expected to show err_network.
        server.stop();
        Activity a = login("9876543210", "secret1");
        Host.await(() -> Host.snackbar(a) != null);
        assertEquals(Host.app().getString(R.string.err_network), Host.snackbar(a));
    }
}
