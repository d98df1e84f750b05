package com.brivaro.app;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

/**
 * The app as each test gets it: with a WorkManager of its own, as WorkManager's instance is static
 * and would otherwise outlive the first test's app.
 */
public class TestApp extends App {
    @Override public void onCreate() {
        Configuration c = getWorkManagerConfiguration();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, c, new WorkManagerTaskExecutor(c.getTaskExecutor())));
        super.onCreate();
    }
}
