/*
 * Sets up process-wide state at launch: two notification channels are registered first, then, only
 * for a logged-in session, call sync work is queued, and the call monitor service starts only if
 * the background-service setting is also on. WorkManager asks this class for its configuration,
 * which is the default one.
 */
package com.brivaro.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.brivaro.app.call.CallMonitorService;
import com.brivaro.app.call.CallSync;

public class App extends Application implements Configuration.Provider {
    public static final String CH_MONITOR  = "monitor";
    public static final String CH_GENERAL  = "general";

    @Override public void onCreate() {
        super.onCreate();
        createChannels();
        Session session = new Session(this);
        if (session.isLoggedIn()) {
            CallSync.enqueue(this);
            if (session.isBackgroundServiceEnabled()) {
                CallMonitorService.start(this);
            }
        }
    }

    /** WorkManager (CallSync) starts from here, as no start-up provider is declared. */
    @NonNull @Override public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    private void createChannels() {
        // Channels exist only from API 26, so older devices skip this; a missing manager is also
        // skipped without error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Minimum importance and no badge keep monitor notifications unobtrusive, unlike the
        // default-importance general channel.
        NotificationChannel monitor = new NotificationChannel(CH_MONITOR,
                getString(R.string.ch_monitor_name), NotificationManager.IMPORTANCE_MIN);
        monitor.setDescription(getString(R.string.ch_monitor_desc));
        monitor.setShowBadge(false);

        NotificationChannel general = new NotificationChannel(CH_GENERAL,
                getString(R.string.ch_general_name), NotificationManager.IMPORTANCE_DEFAULT);
        general.setDescription(getString(R.string.ch_general_desc));

        // Creating an existing channel ID again is harmless, so this can run on every process
        // start.
        nm.createNotificationChannel(monitor);
        nm.createNotificationChannel(general);
    }
}
