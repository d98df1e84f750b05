/*
 * Runs the posts screen and its post editor against the server from Host.server(), with an account
 * registered before each test. One test pages through the list: the first page is shown, scrolling
 * to the end fetches a second page, and a further scroll fetches nothing. The other opens the
 * first post in the editor and checks the composed bitmap's size and pixels. It then checks that
 * Save writes a PNG through the content resolver, that a refused save falls back to a chooser, and
 * that Share sends a PNG from the cache directory.
 */
package com.brivaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivaro.app.ui.PostsActivity;
import com.brivaro.start.Host;
import com.brivaro.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;

/** The posts screen and the branded post editor, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostsTest {

    /**
     * Started fresh in every setUp and stopped in tearDown, so each test's received log starts
     * empty.
     */
    private StubServer server;

    /**
     * The server must be up before registering, because the account has to exist on this test's
     * server.
     */
    @Before public void setUp() throws Exception {
        server = Host.server();
        AuthTest.register("9876543210", "secret1");
    }

    @After public void tearDown() { server.stop(); }

    /**
     * Counts only exact "GET posts" entries, so each page request adds one and any other request
     * is ignored.
     */
    private int postCalls() {
        return Collections.frequency(server.received, "GET posts");
    }

    /**
     * Opens the list and returns it once the adapter holds at least one row, so callers see the
     * first page already bound.
     */
    private static RecyclerView openPosts() {
        Activity a = Host.open(new Intent(Host.app(), PostsActivity.class));
        RecyclerView rv = a.findViewById(R.id.recycler);
        Host.await(() -> rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    @Test public void postsShowTheFirstPageAndLoadTheNextOnScrolling() {
        RecyclerView rv = openPosts();
        // Twenty rows is the first page; one request shows that binding the first page did not
        // also fetch the second.
        assertEquals(20, rv.getAdapter().getItemCount());
        assertEquals(1, postCalls());

        // A scroll far larger than the list reaches the end, which triggers the next page; 30 rows
        // means the second page added ten.
        rv.scrollBy(0, 100000);
        Host.await(() -> rv.getAdapter().getItemCount() == 30);
        // The second page was the last: scrolling on asks for nothing more.
        rv.scrollBy(0, 100000);
        Host.idle();
        // Two requests in all, the opening one and the second page; the extra scroll added none.
        assertEquals(2, postCalls());
    }

    @Test public void editorPutsTheFooterUnderThePostThenSavesAndShares() throws Exception {
        RecyclerView rv = openPosts();
        // Tapping row 0 opens the editor, and Host.follow hands back that editor so the test can
        // read its views.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity ed = Host.follow();
        // Save stays disabled until the preview is ready, so its enabled state marks the bitmap as
        // final.
        Host.await(() -> ed.findViewById(R.id.btnSave).isEnabled());
        Bitmap shown = ((BitmapDrawable) ((ImageView) ed.findViewById(R.id.imgPreview)).getDrawable()).getBitmap();
        // The square post on top (as Glide scaled it), the footer under it: 17 % of the width, at least 120 px.
        int w = shown.getWidth();
        // For w = 1080 the footer is round(183.6) = 184, so the height is 1264; for w = 600,
        // round(102) = 102 is under 120, so the height is 720.
        assertEquals(w + Math.max(Math.round(w * 0.17f), 120), shown.getHeight());
        // Pixel (10, 10) lies inside the square post, which must keep the post image's own colour.
        assertEquals(0xFFE67373, shown.getPixel(10, 10));
        // The footer: ink, the name in white and the phone in lime right of the initial's circle.
        int footer = shown.getHeight() - w, white = 0, lime = 0;
        assertEquals(ed.getColor(R.color.ink), shown.getPixel(w - 1, shown.getHeight() - 1));
        for (int x = footer; x < w; x++) {
            for (int y = w + footer / 10; y < shown.getHeight(); y++) {
                if (shown.getPixel(x, y) == 0xFFFFFFFF) white++;
                if (shown.getPixel(x, y) == ed.getColor(R.color.lime)) lime++;
            }
        }
        // More than 50 pixels of each colour are needed, so a few stray matches cannot pass for
        // rendered text.
        assertTrue(white > 50 && lime > 50);

        ShadowContentResolver cr = shadowOf(ed.getContentResolver());
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Only the row URI ending in "1" gets an output stream, so only the first gallery insert
        // has somewhere to write.
        cr.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), stored);
        ed.findViewById(R.id.btnSave).performClick();
        assertEquals(ed.getString(R.string.saved_gallery), ShadowToast.getTextOfLatestToast());
        // The insert's values must declare PNG, the format of the bytes written.
        assertEquals("image/png", cr.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The stored image has the preview's full height, so the post together with its footer is
        // saved, not the post alone.
        assertEquals(shown.getHeight(), BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size()).getHeight());

        // The gallery refuses the next one (no stream for it): the image goes to the share sheet instead.
        ed.findViewById(R.id.btnSave).performClick();
        // The second insert gets no registered stream, and the started activity must be a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(ed).getNextStartedActivity().getAction());

        ed.findViewById(R.id.btnShare).performClick();
        // The chooser wraps the real SEND intent in EXTRA_INTENT, so it is unwrapped before
        // checking type and stream.
        Intent send = shadowOf(ed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI goes through the app's file provider authority, with the path under
        // "shared/".
        assertEquals("content://com.brivaro.app.files/shared/brivaro_post.png", uri.toString());
        File png = new File(ed.getCacheDir(), "shared/brivaro_post.png");
        // That provider path maps to "shared/" inside the cache directory, and the file there
        // holds the full-height composed image.
        assertEquals(shown.getHeight(), BitmapFactory.decodeStream(new FileInputStream(png)).getHeight());
    }
}
