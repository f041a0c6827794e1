/*
 * Runs splash steps on the handler. Step 0 ticks the countdown. Steps 1 and 2 call proceedIfReady
 * and then poll again every 300 ms as step 2 until the splash finishes. Any other step waits for
 * app initialisation and hands the result to ResultDispatcher kind 0.
 */
package app.listeners;

import com.galnotor.live.App;
import com.galnotor.live.ui.SplashActivity;

import java.util.concurrent.TimeUnit;

/** Splash countdown, readiness polling and the wait for app initialisation. */
public final class SplashStepTask implements Runnable {

    public final int step;
    public final SplashActivity activity;

    public SplashStepTask(SplashActivity a, int step) {
        this.step = step;
        this.activity = a;
    }

    @Override
    public void run() {
        switch (step) {
            case 0: SplashActivity.tickCountdown(activity); break;
            case 1:
                if (!activity.finished) {
                    activity.proceedIfReady();
                    // Step 1 schedules step 2, and step 2 schedules itself, so polling goes on
                    // until finished is set.
                    if (!activity.finished) activity.handler.postDelayed(new SplashStepTask(activity, 2), 300);
                }
                break;
            case 2:
                if (!activity.finished) {
                    activity.proceedIfReady();
                    if (!activity.finished) activity.handler.postDelayed(new SplashStepTask(activity, 2), 300);
                }
                break;
            // Blocks the current thread for up to 15 s on initLatch. An interrupt restores the
            // interrupt flag and reports done=false, and the result is posted back to the UI
            // thread.
            default: App app = App.instance; boolean done = false; try { done = app.initLatch.await(15000, TimeUnit.MILLISECONDS); } catch (InterruptedException e){ Thread.currentThread().interrupt(); } activity.handler.post(new ResultDispatcher(0, this, done)); return;
        }
    }

}
