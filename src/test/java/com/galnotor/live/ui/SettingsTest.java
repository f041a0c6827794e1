/*
 * Robolectric tests for the settings screens. Each opens SettingsActivity on a named tab through
 * the "tab" extra, then checks that clicks and keys change stored preferences, the sign-in state
 * or the imported channel list. One test checks the about screen. cfg reads the ms_cfg preferences
 * the toggles write, and @After resets app state between tests.
 */
package com.galnotor.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.UserStore;
import app.util2.AppUtils;

import catalog.CatalogServer;

import com.galnotor.live.App;
import com.hd.zhibo.R;

import host.Host;
import host.Steps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * The preference file each toggle's effect is read back from.
     */
    private final SharedPreferences cfg = app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);

    @After
    public void reset() {
        Steps.resetApp();
    }

    /**
     * setup() runs the activity through create to visible, so the chosen tab's views exist before
     * they are clicked.
     */
    private SettingsActivity open(String tab) {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("tab", tab)).setup().get();
    }

    @Test
    public void playbackRowsChangeTheirSettings() {
        SettingsActivity s = open("settings");
        s.findViewById(R.id.zap_toggle).performClick();
        assertTrue(cfg.getBoolean("zap_invert", false));
        s.findViewById(R.id.boot_toggle).performClick();
        assertTrue(cfg.getBoolean("app_start", false));
        s.findViewById(R.id.deint_toggle).performClick();
        assertEquals(1, cfg.getInt("deint_mode", 0));
        s.findViewById(R.id.asp_43).performClick();
        assertEquals("4:3", AppUtils.getAspectRatio(app));
        // hide_hide marks the built-in list hidden.
        s.findViewById(R.id.hide_hide).performClick();
        assertTrue(AppUtils.isBuiltinHidden(app));
        // Choosing lang_zh saves zh-CN and relabels the settings tab at once, without reopening
        // the screen.
        s.findViewById(R.id.lang_zh).performClick();
        assertEquals("zh-CN", AppUtils.getSavedLanguage(app));
        assertEquals("播放设置", ((TextView) s.findViewById(R.id.tab_settings)).getText().toString());
        // The server button starts SetupActivity.
        s.findViewById(R.id.btn_server).performClick();
        assertEquals(SetupActivity.class.getName(), Steps.nextStarted(s).getComponent().getClassName());
    }

    @Test
    public void keysMoveThroughTheTabsAndBackCloses() {
        SettingsActivity s = open("settings");
        // The settings tab opens as index 1, and clicking the custom tab moves to 2.
        assertEquals(1, s.panel.currentTab);
        s.findViewById(R.id.tab_custom).performClick();
        assertEquals(2, s.panel.currentTab);
        Steps.key(s, KeyEvent.KEYCODE_BACK);
        assertTrue(s.isFinishing());
    }

    @Test
    public void signInNeedsBothFieldsAndAValidAccountThenShowsTheMember() {
        // Declaring the leanback feature makes the device a TV, and the account tab then draws a
        // sign-in QR image.
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setSystemFeature("android.software.leanback", true);
        // Pcdn is given a login URL before the account tab opens.
        com.galnotor.live.pcdn.Pcdn.init("", "http://sign.example/user/login", "");
        SettingsActivity s = open("account");
        assertTrue("a TV draws the sign-in QR", Steps.until(3000, () -> ((ImageView) s.findViewById(R.id.acct_qr_image)).getDrawable() != null));
        // With both fields empty the click only shows a toast.
        s.findViewById(R.id.acct_login).performClick();
        assertEquals("Enter email and password", ShadowToast.getTextOfLatestToast());
        ((EditText) s.findViewById(R.id.acct_email)).setText("not-an-email");
        ((EditText) s.findViewById(R.id.acct_pwd)).setText("secret");
        // A malformed email gets past the empty-field check, but the attempt ends in a failed
        // status.
        s.findViewById(R.id.acct_login).performClick();
        assertTrue(Steps.until(3000, () -> "Sign in failed".equals(((TextView) s.findViewById(R.id.acct_status)).getText().toString())));
        ((EditText) s.findViewById(R.id.acct_email)).setText("viewer@example.com");
        // A well-formed address with the same password signs in and closes the screen. Reopening
        // the tab shows the member's email, and logout ends the session.
        s.findViewById(R.id.acct_login).performClick();
        assertTrue(Steps.until(3000, s::isFinishing));
        assertTrue(AppUtils.isLoggedIn());
        SettingsActivity again = open("account");
        assertEquals("viewer@example.com", ((TextView) again.findViewById(R.id.acct_member_email)).getText().toString());
        again.findViewById(R.id.acct_logout).performClick();
        assertFalse(AppUtils.isLoggedIn());
    }

    @Test
    public void aListIsImportedFromAUrlAndAShortLinkIsRefused() throws Exception {
        // The server is stopped in finally because the shared @After does not stop it.
        CatalogServer server = Host.catalog(app);
        try {
            SettingsActivity s = open("custom");
            s.findViewById(R.id.custom_import_url).performClick();
            Dialog input = Steps.dialog();
            ((EditText) input.findViewById(R.id.input_edit)).setText("http:/");
            // The truncated link is refused with a toast before any import.
            Steps.click(input, R.id.input_positive);
            assertEquals("Invalid link", ShadowToast.getTextOfLatestToast());
            s.findViewById(R.id.custom_import_url).performClick();
            input = Steps.dialog();
            ((EditText) input.findViewById(R.id.input_edit)).setText(server.base() + "/lists/tv.m3u");
            Steps.click(input, R.id.input_positive);
            // A real list URL is fetched from the server; once the Imported toast appears, two
            // channels exist.
            assertTrue(Steps.until(5000, () -> "Imported".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals(2, UserStore.getChannelCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aboutShowsTheVersionAndBackCloses() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // The about screen shows the version text.
        assertEquals("Version 3.0.8", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_back).performClick();
        assertTrue(about.isFinishing());
    }
}
