/*
 * Follows app start-up under Robolectric: what App does on launch, the splash screen's consent
 * dialog, countdown and crash-log dialog, the boot receiver and the activation gate. The tests
 * share the ms_cfg preferences, where privacy_ver 2 marks consent as given and app_start turns on
 * starting at boot. reset() runs Steps.resetApp after each test. With no server configured, the
 * splash counts down and opens the player. Opening setup with the menu key holds the countdown
 * until the splash is in front again.
 */
package com.galnotor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.TextView;

import app.cache.UserStore;
import host.Steps;
import app.net.Activation;
import app.util2.AppUtils;
import app.util2.CrashHandler;

import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.ui.SetupActivity;
import com.galnotor.live.ui.SplashActivity;
import com.hd.zhibo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @org.junit.After
    public void reset() {
        Steps.resetApp();
    }

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void appStartInstallsCrashHandlerSavesLanguageAndOpensUserDb() {
        // App start-up has run before the test begins, so these lines check its effects: the crash
        // handler is the default uncaught handler, and the language en is saved and active.
        assertTrue(AppUtils.installed);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertEquals("en", app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("lang", ""));
        assertEquals("en", AppUtils.language);
        // All three user tables exist in the opened database.
        Cursor c = UserStore.db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('favlist','tvcat','tvch')", null);
        assertEquals(3, c.getCount());
        c.close();
        // The native side took the hardware id and gave a 40-character device uuid.
        Steps.until(3000, () -> app.deviceId.length() == 40);
        assertEquals(40, app.deviceId.length());
    }

    @Test
    public void consentThenNoServerGoesToThePlayerAfterTheCountdown() {
        // Without privacy_ver, the splash first shows the consent dialog.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Dialog consent = Steps.dialog();
        assertNotNull(consent);
        Steps.click(consent, R.id.confirm_positive);
        assertEquals(2L, app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getLong("privacy_ver", 0));
        assertTrue(Steps.until(3000, () -> splash.splashReady));
        TextView status = splash.findViewById(R.id.splash_status);
        assertTrue(status.getText().toString().startsWith("No server yet"));
        // With no server configured, the countdown to the player finishes within 8 seconds.
        assertTrue(Steps.until(8000, splash::isFinishing));
        Intent next = Steps.nextStarted(splash);
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void menuOpensSetupAndTheSplashWaitsBehindItUntilBack() {
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("privacy_ver", 2).commit();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        Steps.key(splash, KeyEvent.KEYCODE_MENU);
        assertEquals(SetupActivity.class.getName(), Steps.nextStarted(splash).getComponent().getClassName());
        // While the splash is stopped, 7 seconds of looper time pass and it does not finish, so
        // the countdown waits while setup is in front.
        controller.pause().stop();
        Steps.run(7000);
        assertFalse(splash.isFinishing());
        // Once the splash is back in front, the countdown finishes within 2 seconds.
        controller.restart().start().resume();
        assertTrue(Steps.until(2000, splash::isFinishing));
        assertEquals(PlayerActivity.class.getName(), Steps.nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void decliningConsentExits() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Declining finishes the splash at once and leaves privacy_ver at its default of 0.
        Steps.click(Steps.dialog(), R.id.confirm_negative);
        assertTrue(splash.isFinishing());
        assertEquals(0L, app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getLong("privacy_ver", 0));
    }

    @Test
    public void lastCrashIsShownAndClearDeletesIt() throws Exception {
        // Consent is stored in advance so the first dialog is the crash one; its body shows the
        // log text, and confirming deletes the log with no dialog following.
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("privacy_ver", 2).commit();
        File log = AppUtils.crashLogFile(app);
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("java.lang.IllegalStateException: boom".getBytes(StandardCharsets.UTF_8));
        }
        Robolectric.setupActivity(SplashActivity.class);
        Dialog crash = Steps.dialog();
        TextView body = crash.findViewById(R.id.confirm_body);
        assertTrue(body.getText().toString().contains("boom"));
        Steps.click(crash, R.id.confirm_positive);
        assertFalse(log.exists());
        assertNull(Steps.dialog());
    }

    @Test
    public void bootStartsTheAppOnlyWithTheSettingOn() {
        // With app_start off by default, boot starts nothing; once it is on, boot opens the
        // splash.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putBoolean("app_start", true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void workGatedOnActivationWaitsWhileRegistrationIsRefused() {
        boolean[] ran = {false};
        // runOnMain holds the work until activation; while registration is refused, four seconds
        // pass without it running and activationState stays 2.
        Activation.runOnMain(() -> ran[0] = true);
        Steps.run(4000);
        assertFalse(ran[0]);
        assertEquals(2, Activation.activationState);
    }
}
