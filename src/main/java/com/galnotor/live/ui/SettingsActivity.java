/*
 * Hosts the settings screen by passing a MainPanel the root view, an optional tab name from the
 * launching intent and a DialogHolder. The panel then receives key presses and refresh calls. On
 * destroy the panel is flagged as destroyed and inactive, and its pending scroll callback is
 * removed from the scroll view.
 */
package com.galnotor.live.ui;

import app.util2.AppUtils;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;

import com.hd.zhibo.R;

import app.listeners.UiTask;
import app.listeners.MainPanel;

import app.dialogs.DialogHolder;


public final class SettingsActivity extends Activity {

    public static final int defaultTab = 0;

    public MainPanel panel;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_settings);
            AppUtils.logInfo("SettingsActivity open lang=" + AppUtils.language);
            String tab = getIntent().getStringExtra("tab");
            panel = new MainPanel(this, findViewById(R.id.settings_root), tab, new DialogHolder(10, this), null);
        } catch (Throwable t) {
            AppUtils.reportCrash(this, "SettingsActivity.onCreate", t);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Keys the panel consumes stop here. If handling throws, the crash is reported and the
            // key is still treated as handled.
            if (panel != null && panel.handleKey(keyCode)) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } catch (Throwable t) {
            AppUtils.reportCrash(this, "SettingsActivity.onKeyDown", t);
            return true;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // panel stays null when onCreate failed, so each lifecycle method checks it first.
        if (panel != null) {
            panel.refresh();
        }
    }

    @Override
    public final void onDestroy() {
        if (panel != null) {
            // Stop the panel and cancel its pending scroll callback.
            panel.destroyed = true;
            panel.active = false;
            View scroll = (ScrollView) panel.rootView.findViewById(R.id.settings_scroll);
            if (scroll != null) {
                UiTask task = panel.scrollTask;
                if (task != null) {
                    scroll.removeCallbacks(task);
                }
            }
        }
        super.onDestroy();
    }
}
