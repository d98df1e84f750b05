/*
 * Checks the privacy and dashboard web pages, the review QR screen and the business card screen,
 * after setUp registers one account. Test data goes onto the server's per-account review and card
 * objects. Visits are plain HTTP fetches of the public links, so the counts on the screens come
 * from the server's own tallies. open waits until a screen has picked between its content and
 * not-set layouts. qrText decodes the shown QR with ZXing, and loaded reads the URL a WebView was
 * last told to load.
 */
package com.brivaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brivaro.app.ui.CardActivity;
import com.brivaro.app.ui.ReviewQrActivity;
import com.brivaro.app.ui.MainActivity;
import com.brivaro.start.Host;
import com.brivaro.stubs.GrowApi;
import com.brivaro.stubs.StubServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The web pages, the review-QR screen and the business-card screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GrowScreensTest {

    private StubServer server;

    @Before public void setUp() throws Exception {
        server = Host.server();
        AuthTest.register("9876543210", "secret1");
    }

    @After public void tearDown() { server.stop(); }

    /**
     * Reads the whole body as UTF-8; the tests below rely on each fetch of a public link counting
     * as one visit.
     */
    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Activity open(Class<?> screen) {
        Activity a = Host.open(new Intent(Host.app(), screen));
        // bind makes exactly one of the two layouts visible, so either one showing means the
        // server's answer has been applied.
        Host.await(() -> a.findViewById(R.id.layoutContent).getVisibility() == View.VISIBLE
                || a.findViewById(R.id.layoutNotSet).getVisibility() == View.VISIBLE);
        return a;
    }

    /** The text of the QR code that the screen's imgQr shows. */
    static String qrText(Activity a) throws Exception {
        // Expects imgQr to hold a BitmapDrawable, which setImageBitmap gives. The ARGB pixels go
        // to ZXing, and decode throws if no QR code is found.
        Bitmap qr = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imgQr)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] px = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    private static String loaded(Activity web) {
        // The shadow records the URL passed to loadUrl; no page is rendered.
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test public void privacyPageAndSignedInDashboardLinkOpenInTheWebView() throws Exception {
        Activity main = Host.open(new Intent(Host.app(), MainActivity.class));
        ViewGroup rows = MainTest.tab(main, 4).findViewById(R.id.actionList);
        // Row 2 of the owner's profile action list opens the privacy page.
        rows.getChildAt(2).performClick();
        Activity privacy = Host.follow();
        assertEquals(server.url() + "privacy.php", loaded(privacy));

        // Without a review link the screen offers the dashboard page that sets it, opened signed in.
        Activity review = open(ReviewQrActivity.class);
        assertEquals(View.GONE, review.findViewById(R.id.layoutContent).getVisibility());
        review.findViewById(R.id.btnSetup).performClick();
        // openMagic starts the web screen only after the auth/magic answer comes back, so this
        // waits until an activity is queued.
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Activity web = Host.follow();
        String link = loaded(web);
        // Only the path is checked; the query the server adds to sign the link in is left
        // unchecked.
        assertTrue(link, link.startsWith(server.url() + "dashboard/review.php?"));
    }

    @Test public void reviewScreenShowsAQrOfTheLinkWithItsScansAndClicks() throws Exception {
        // Setting the account's review page gives the review answer a link, so the content layout
        // shows instead of the not-set one.
        GrowApi.review(server.accounts.get(0)).reviewPage = "https://example.com/write-review";
        String link = server.url() + "r.php?id=1";
        // Two plain fetches count as scans and the one with go=1 as a click, giving the 2 and 1
        // asserted below.
        fetch(link);
        fetch(link);
        fetch(link + "&go=1");

        Activity a = open(ReviewQrActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutContent).getVisibility());
        assertEquals("Asha Bakery", MainTest.text(a, R.id.txtBusinessName));
        assertEquals(link, MainTest.text(a, R.id.txtUrl));
        assertEquals("2", MainTest.text(a, R.id.txtScans));
        assertEquals("1", MainTest.text(a, R.id.txtClicks));
        // The QR must encode exactly the link shown in txtUrl.
        assertEquals(link, qrText(a));

        a.findViewById(R.id.btnShareWa).performClick();
        Intent send = shadowOf(a).getNextStartedActivity();
        // The share intent is addressed straight to that package rather than going through a
        // chooser, and carries review_share_text filled with the link.
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(a.getString(R.string.review_share_text, link), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void cardScreenShowsNoCardThenTheCardWithItsCountsAndSharesTheLink() throws Exception {
        Activity none = open(CardActivity.class);
        // No card exists yet, so the not-set layout shows and the content stays gone.
        assertEquals(View.VISIBLE, none.findViewById(R.id.layoutNotSet).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.layoutContent).getVisibility());

        // Naming the card creates it. Two plain fetches then count as views, and the one with an
        // enquiry adds one new enquiry, matching the 2 views and card_enquiries_new with 1.
        GrowApi.card(server.accounts.get(0)).name = "Asha Bakery";
        String link = server.url() + "card.php?id=1";
        fetch(link);
        fetch(link);
        fetch(link + "&enquiry=Cake+for+20");

        Activity a = open(CardActivity.class);
        assertEquals("Asha Bakery", MainTest.text(a, R.id.txtCardName));
        assertEquals(link, MainTest.text(a, R.id.txtCardUrl));
        assertEquals("2", MainTest.text(a, R.id.txtViews));
        assertEquals(a.getString(R.string.card_enquiries_new, 1), MainTest.text(a, R.id.btnEnquiries));

        a.findViewById(R.id.btnShareLink).performClick();
        // The link share goes through a chooser, so the actual send intent is unwrapped from
        // EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.card_share_text, link), send.getStringExtra(Intent.EXTRA_TEXT));

        // The enquiries page, opened signed in, marks them seen.
        a.findViewById(R.id.btnEnquiries).performClick();
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        // Fetching the signed-in enquiries URL directly marks the enquiries seen, so the reopened
        // card screen shows plain card_enquiries with no new count.
        fetch(loaded(Host.follow()));
        Activity again = open(CardActivity.class);
        assertEquals(a.getString(R.string.card_enquiries), MainTest.text(again, R.id.btnEnquiries));
    }
}
