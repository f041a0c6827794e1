/*
 * Lifecycle callbacks that keep the most recently resumed activity in a static weak reference and
 * clear it on pause; readers of activityRef see the foreground activity, or null, without holding
 * it in memory.
 */
package app.startup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps a weak reference to the activity in front, so LAN requests know whether the player is open.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public static volatile WeakReference activityRef;

    @Override public void onActivityResumed(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override public void onActivityPaused(Activity activity) {
        WeakReference ref = activityRef;
        // Clears only when the paused activity is still the one stored, so a reference already
        // replaced by another resumed activity survives.
        if (ref != null && ref.get() == activity) activityRef = null;
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
