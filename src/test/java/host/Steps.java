/*
 * Drives the Robolectric main looper in step with real time: run() advances it in 10 ms slices,
 * until() polls a condition between 20 ms runs, and the dialog, click and key helpers each run 50
 * ms after acting so the app can react; resetApp() clears the app's static state between tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Test steps: the main looper runs in step with the wall clock, as on a device. */
public final class Steps {
    private Steps() {}

    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Each pass sleeps 10 ms and then idles the looper 10 ms, so looper time keeps pace with
        // the wall clock; run(50) makes about five passes, fewer if sleeps overrun, and zero or a
        // negative time makes none.
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs until the condition holds or the time is up; tells which. */
    public static boolean until(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any waiting, so one that already holds returns at once;
        // the deadline is checked only after a false result, so the wait can run about 20 ms past
        // it.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(20);
        }
        return true;
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as none.
        return d != null && d.isShowing() ? d : null;
    }

    public static void click(Dialog d, int id) {
        View v = d.findViewById(id);
        v.performClick();
        run(50);
    }

    public static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(50);
    }

    /** Statics outlive a test's app in one JVM; this puts them back as a fresh process has them. */
    public static void resetApp() {
        app.cache.ChannelCatalog.closeDatabase();
        app.cache.ChannelCatalog.categoryId = 0;
        synchronized (app.cache.UserStore.lock) {
            app.cache.UserStore.db = null;
            app.cache.UserStore.favorites.clear();
            app.cache.UserStore.categories.clear();
            app.cache.UserStore.channels.clear();
            app.cache.UserStore.channelsById.clear();
            app.cache.UserStore.favsLoaded = false;
        }
        app.util.EpgStore.database = null;
        app.util.EpgStore.cache.clear();
        app.util.EpgStore.pendingCallbacks.clear();
        app.net.Activation.pendingTasks.clear();
        app.util2.AppUtils.builtinHidden = null;
        app.util2.AppUtils.dialog = null;
        app.util2.AppUtils.currentDialog = null;
        app.util2.AppUtils.infoDialog = null;
        app.util2.AppUtils.noticeDialog = null;
        com.galnotor.live.pcdn.Pcdn.accountLogout();
        app.util2.UpdateManager.lastCheckTime = -1L;
        app.plugin.PluginManager.api = null;
    }

    public static Intent nextStarted(Activity a) {
        // Takes the intent of the next activity the given one started, or null when there is none.
        return shadowOf(a).getNextStartedActivity();
    }
}
