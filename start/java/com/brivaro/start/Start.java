/*
 * The README's start: runs the app in Robolectric against the stand-in server, launches the
 * manifest's launcher activity, follows the screens it opens, prints the one showing and writes a
 * PNG of it to target/start.png.
 */
package com.brivaro.start;

import android.app.Activity;

import com.brivaro.app.App;
import com.brivaro.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = Host.server();
        System.out.println("Server stand-in at " + server.url());
        Activity screen = Host.launch();
        for (Activity next = Host.follow(); next != null; next = Host.follow()) screen = next;
        System.out.println("Showing: " + screen.getClass().getSimpleName());
        File png = Host.screenshot(screen, new File("target/start.png"));
        System.out.println("Screen written to " + png.getPath());
        server.stop();
    }
}
