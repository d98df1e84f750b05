/*
 * Hosts the logged-in main screen, where a bottom navigation bar switches among five tab fragments
 * that share one container. Each tab fragment is created once and tagged "tab_" plus its menu id.
 * After that it is only hidden or shown, so its state survives tab switches. showTab is the single
 * path that changes the visible tab and records it in currentTab, which onSaveInstanceState keeps
 * across recreation.
 */
package com.brivaro.app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivaro.app.R;
import com.brivaro.app.Session;
import com.brivaro.app.call.CallSync;
import com.brivaro.app.fcm.FcmHelper;
import com.brivaro.app.ui.main.AutomationFragment;
import com.brivaro.app.ui.main.GrowFragment;
import com.brivaro.app.ui.main.HomeFragment;
import com.brivaro.app.ui.main.LogsFragment;
import com.brivaro.app.ui.main.ProfileFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {

    private static final String STATE_TAB = "tab";
    private BottomNavigationView nav;
    /**
     * Menu id of the visible tab. It starts at home and is replaced by the saved value after
     * recreation.
     */
    private int currentTab = R.id.nav_home;

    /** Implemented by tabs that reload their data when shown or reselected. */
    public interface Refreshable {
        void refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView leaves nav null, which is why selectTab checks it.
        if (!new Session(this).isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        nav = findViewById(R.id.bottomNav);
        nav.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        // Reselecting the current tab skips showTab and only asks the existing fragment to
        // refresh, if it can.
        nav.setOnItemReselectedListener(item -> {
            Fragment f = getSupportFragmentManager().findFragmentByTag(tag(item.getItemId()));
            if (f instanceof Refreshable) ((Refreshable) f).refresh();
        });
        // After recreation the FragmentManager has already restored the tagged fragments, so
        // showTab finds the saved one by tag instead of adding a duplicate.
        if (savedInstanceState != null)
            currentTab = savedInstanceState.getInt(STATE_TAB, R.id.nav_home);
        nav.getMenu().findItem(currentTab).setChecked(true);
        showTab(currentTab);

        FcmHelper.sync(this);
        CallSync.enqueue(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TAB, currentTab);
    }

    /** Lets a tab fragment jump to another tab. */
    public void selectTab(int menuId) {
        // Going through the bar fires the selection listener, so showTab runs and the checked item
        // stays in step.
        if (nav != null) nav.setSelectedItemId(menuId);
    }

    private static String tag(int id) {
        return "tab_" + id;
    }

    /**
     * Any id not matched here, home included, yields HomeFragment.
     */
    private Fragment create(int id) {
        if (id == R.id.nav_automation) return new AutomationFragment();
        if (id == R.id.nav_logs) return new LogsFragment();
        if (id == R.id.nav_grow) return new GrowFragment();
        if (id == R.id.nav_profile) return new ProfileFragment();
        return new HomeFragment();
    }

    private void showTab(int id) {
        currentTab = id;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();

        // Hide every visible tab fragment.
        for (Fragment f : fm.getFragments()) {
            String t = f.getTag();
            if (t != null && t.startsWith("tab_") && !f.isHidden()) tx.hide(f);
        }

        // A missing tag means this tab was never shown, so it is built and added; a fragment that
        // is found is reused and refreshed.
        Fragment target = fm.findFragmentByTag(tag(id));
        if (target == null) {
            tx.add(R.id.fragmentContainer, create(id), tag(id));
        } else {
            tx.show(target);
            if (target instanceof Refreshable) ((Refreshable) target).refresh();
        }
        // Executes at once, so the next findFragmentByTag already sees the added fragment, and it
        // does not throw after state is saved.
        tx.commitNowAllowingStateLoss();
    }
}
