/*
 * Opens a Pcdn stream URL on a single daemon worker thread and reports a local URL, or null on
 * failure, through Result, keeping the current session handle in activeHandle. Each open schedules
 * a 12-second timeout on a separate timer thread, and the native ready callback and that timeout
 * race through a shared done flag, so only the first of them calls back. prewarm opens a URL ahead
 * of time and parks its outcome in the WARM_LOCK fields. openMshdAsync takes that outcome, joins
 * the pending prewarm's waiters, or falls back to a normal open. stopIfNotMshd, releaseAllSync and
 * abortPending bump the counters so that later results of earlier opens are dropped.
 */
package com.galnotor.live.player;

import app.util2.AppUtils;

import android.os.SystemClock;

import com.galnotor.live.pcdn.Pcdn;

import app.util2.PlayLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Открытие, прогрев и закрытие P2P-сессии Pcdn.
 * Устаревшие колбэки отсекаются по счётчикам generation и epoch.
 */
public final class PcdnSession {
    /**
     * Limit for one open. After 12 000 ms the callback gets null unless the ready result won the
     * race first.
     */
    private static final int OPEN_TIMEOUT_MS = 12_000;

    private PcdnSession() {}

    /**
     * Opens, warm-hit deliveries, stop closes and closes of dropped handles run here one at a
     * time, in submission order. The thread is a daemon, so it does not keep the process alive.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                // Numbers the worker threads; a new number is used only if the executor has to
                // replace its thread.
                private final AtomicInteger threadCounter = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ms-pcdn-" + threadCounter.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * Kept apart from WORKER so that a timeout still fires while WORKER is busy with another task.
     */
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ms-pcdn-timeout");
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * Bumped by every user-visible open, by abortPending and by both reset paths. One whose gen
     * no longer matches ignores its ready result and its timeout.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger(0);
    /** Инкремент в releaseAllSync/stopIfNotMshd — открытия, начатые раньше, закрывают свой хэндл. */
    private static final AtomicInteger EPOCH = new AtomicInteger(0);

    /** Хэндл активной P2P-сессии (0 — сессии нет). */
    private static volatile int activeHandle = 0;

    /**
     * Guards the warm fields below. sWarmUrl is the prewarmed URL and sWarmLocal its result.
     * sWarmPending is true while that open runs, and sWarmConsumed is true once an openMshdAsync
     * has claimed the slot. sWarmWaiters holds callbacks waiting for the pending result.
     */
    private static final Object WARM_LOCK = new Object();
    private static String sWarmUrl;
    private static String sWarmLocal;
    private static boolean sWarmPending;
    private static boolean sWarmConsumed;
    private static final List<Result> sWarmWaiters = new ArrayList<>();

    /**
     * Gets a non-empty local URL on success and null on each failure path in openUrl.
     */
    public interface Result {
        void onUrl(String fileUrlOrEmpty);
    }

    /**
     * Moves both counters, which drops the ready results of every open already started and closes
     * their handles. Marks the slot consumed with sWarmUrl null, so a late prewarm result is
     * ignored. The active handle is closed on WORKER after any tasks already queued there.
     */
    public static void stopIfNotMshd() {
        EPOCH.incrementAndGet();
        GENERATION.incrementAndGet();
        synchronized (WARM_LOCK) {
            sWarmUrl = null;
            sWarmLocal = null;
            sWarmPending = false;
            sWarmConsumed = true;
            sWarmWaiters.clear();
        }
        if (!hasActiveSession()) {
            PlayLog.info("PcdnSession stop skipped (no session)");
            return;
        }
        PlayLog.info("PcdnSession stop (not mshd)");
        runBg(new Runnable() {
            @Override
            public void run() {
                closeActive();
            }
        });
    }

    public static boolean hasActiveSession() {
        return activeHandle > 0;
    }

    public static void runBg(Runnable r) {
        // A null task is ignored instead of reaching execute, which would throw.
        if (r == null) return;
        WORKER.execute(r);
    }

    /**
     * Results can come through three paths. A warm hit is delivered on WORKER. An attached waiter
     * is called from whichever thread finishes the prewarm. A miss becomes a user-visible open on
     * WORKER.
     */
    public static void openMshdAsync(final String mshdUrl, final Result cb) {
        if (mshdUrl != null && cb != null) {
            synchronized (WARM_LOCK) {
                // Only the first matching call claims the slot. A second call for the same URL
                // sees sWarmConsumed and opens normally.
                if (mshdUrl.equals(sWarmUrl) && !sWarmConsumed) {
                    sWarmConsumed = true;
                    if (sWarmLocal != null) {
                        final String local = sWarmLocal;
                        // Clearing sWarmUrl lets a later prewarm of the same URL start afresh
                        // instead of returning at its duplicate check.
                        sWarmUrl = null;
                        PlayLog.info("PcdnSession warm-hit " + mshdUrl + " local=" + local);
                        // Runs on WORKER, so cb never runs while WARM_LOCK is held.
                        runBg(new Runnable() {
                            @Override
                            public void run() {
                                cb.onUrl(local);
                            }
                        });
                        return;
                    }
                    if (sWarmPending) {
                        PlayLog.info("PcdnSession warm-attach " + mshdUrl);
                        // deliverPrewarm calls this waiter when the warm open finishes, with its
                        // local URL or null.
                        sWarmWaiters.add(cb);
                        return;
                    }
                    // prewarm не дал local — открываем обычным путём
                    sWarmUrl = null;
                }
            }
        }
        // Reached on a miss, on a consumed slot, after a prewarm that ended without a local URL,
        // or with a null URL or callback. openUrl reports null for a null or empty URL.
        runBg(new Runnable() {
            @Override
            public void run() {
                openUrl(mshdUrl, cb);
            }
        });
    }

    /**
     * Прогрев канала заранее: открытие без проверки generation, результат
     * получают ожидающие из {@link #openMshdAsync}.
     */
    public static void prewarm(final String mshdUrl) {
        // Nothing is warmed for a null or empty URL, or when the native side is unavailable.
        if (mshdUrl == null || mshdUrl.isEmpty() || !Pcdn.available()) return;
        synchronized (WARM_LOCK) {
            // Не греем, пока открыта активная сессия.
            if (activeHandle > 0) return;
            // A repeat prewarm of a URL that is warming or warmed is ignored. A different URL
            // takes over the slot, and the older prewarm's result is then dropped in
            // deliverPrewarm.
            if (mshdUrl.equals(sWarmUrl) && (sWarmPending || sWarmLocal != null)) return;
            sWarmUrl = mshdUrl;
            sWarmLocal = null;
            sWarmPending = true;
            // Resetting consumed lets the next openMshdAsync of this URL claim the slot.
            sWarmConsumed = false;
        }
        PlayLog.info("PcdnSession prewarm " + mshdUrl);
        runBg(new Runnable() {
            @Override
            public void run() {
                // A warm open neither bumps nor checks the generation, so abortPending does not
                // cancel it. An epoch bump before its ready result still closes its handle.
                openUrl(mshdUrl, new Result() {
                    @Override
                    public void onUrl(String local) {
                        deliverPrewarm(mshdUrl, local);
                    }
                }, false);
            }
        });
    }

    /**
     * closeActive runs on the calling thread, so Pcdn.close is called before this returns. Unlike
     * stopIfNotMshd, this leaves sWarmConsumed false.
     */
    public static void releaseAllSync() {
        // Сброс warm + активной сессии — без нового open и без продолжения старого ожидания.
        EPOCH.incrementAndGet();
        GENERATION.incrementAndGet();
        synchronized (WARM_LOCK) {
            sWarmUrl = null;
            sWarmLocal = null;
            sWarmPending = false;
            sWarmConsumed = false;
            sWarmWaiters.clear();
        }
        closeActive();
    }

    public static void abortPending() {
        // Only the generation moves. Pending user-visible opens ignore their ready result and
        // their timeout, but any handle they stored stays in activeHandle, and prewarms go on.
        GENERATION.incrementAndGet();
        PlayLog.info("PcdnSession abort (gen only)");
    }

    /**
     * Opening as user-visible makes this the current generation.
     */
    private static void openUrl(String mshdUrl, Result cb) {
        openUrl(mshdUrl, cb, true);
    }

    private static void openUrl(final String mshdUrl, final Result cb, final boolean userVisible) {
        // Failures before the native call report null on the caller's thread, and no timeout is
        // scheduled for them.
        if (mshdUrl == null || mshdUrl.isEmpty()) {
            cb.onUrl(null);
            return;
        }
        if (!Pcdn.available()) {
            PlayLog.warn("PcdnSession native unavailable url=" + mshdUrl);
            cb.onUrl(null);
            return;
        }
        // A user-visible open becomes current, and any earlier user-visible open is now stale. A
        // warm open leaves the generation alone.
        final int gen = userVisible ? GENERATION.incrementAndGet() : GENERATION.get();
        // The epoch is only read. For example, an open reads epoch 3, releaseAllSync moves it to
        // 4, and onReady then finds 3 != 4 and closes the handle.
        final int epoch = EPOCH.get();
        // hot — на момент открытия уже была активная сессия
        final boolean hadActive = activeHandle > 0;
        // Shared by the timeout and the ready callback. Whichever flips it from false to true
        // reports; the other returns.
        final AtomicBoolean done = new AtomicBoolean(false);
        final long startMs = SystemClock.elapsedRealtime();
        PlayLog.info("PcdnSession open gen=" + gen + " url=" + mshdUrl
                + (hadActive ? " hot" : " cold") + (userVisible ? "" : " warm"));

        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                // For a user-visible open, a timeout from a superseded generation stays silent,
                // because the newer open has its own timeout.
                if (userVisible && gen != GENERATION.get()) return;
                if (!done.compareAndSet(false, true)) return;
                PlayLog.warn("PcdnSession open timeout url=" + mshdUrl);
                // Native log lines are copied into PlayLog one at a time, skipping blank lines.
                String log = Pcdn.openMshdLastLog();
                if (log != null && !log.isEmpty()) {
                    for (String line : log.split("\n")) {
                        if (!line.isEmpty()) PlayLog.warn(line);
                    }
                }
                cb.onUrl(null);
            }
        };
        // Filled before openUrlAsync is called, so the ready callback can reach and cancel the
        // timeout.
        final ScheduledFuture<?>[] timeoutBox = new ScheduledFuture<?>[1];
        timeoutBox[0] = TIMER.schedule(timeoutTask, OPEN_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        // Хэндл становится известен только после возврата openUrlAsync.
        final int[] handleRef = new int[]{0};
        AppUtils.logInfo("addr→JNI " + (hadActive ? "hot" : "cold") + " (openUrlAsync)");
        int handle = Pcdn.openUrlAsync(mshdUrl, 1, new Pcdn.Ready() {
            @Override
            public void onReady(String local) {
                // h is 0 if onReady runs before openUrlAsync returns; then the callback neither
                // stores nor closes a handle.
                int h = handleRef[0];
                // An open from before a reset closes its own handle on WORKER. It clears
                // activeHandle only if that still holds this handle, so a newer session's handle
                // is left alone.
                if (epoch != EPOCH.get()) {
                    PlayLog.warn("PcdnSession dropped epoch handle=" + h);
                    if (h > 0) {
                        if (activeHandle == h) activeHandle = 0;
                        WORKER.execute(new Runnable() {
                            @Override
                            public void run() {
                                Pcdn.close(h);
                            }
                        });
                    }
                    return;
                }
                // A superseded user-visible open drops the result without calling back, though its
                // handle may already sit in activeHandle.
                if (userVisible && gen != GENERATION.get()) {
                    PlayLog.warn("PcdnSession stale gen=" + gen + " handle=" + h);
                    return;
                }
                if (!done.compareAndSet(false, true)) return;
                ScheduledFuture<?> tf = timeoutBox[0];
                // cancel(false) does not interrupt a timeout that is already running; that timeout
                // then loses the done race and returns.
                if (tf != null) tf.cancel(false);
                // Only a non-empty local URL counts as success; null and empty values both report
                // null.
                if (local != null && !local.isEmpty()) {
                    if (h > 0) activeHandle = h;
                    // Time since the open began, e.g. a start at 5000 ms and a ready result at
                    // 5800 ms log 800ms.
                    long dt = SystemClock.elapsedRealtime() - startMs;
                    AppUtils.logInfo("p2p-ready local=" + local + " " + (hadActive ? "hot" : "cold") + " (native " + dt + "ms)");
                    PlayLog.info("PcdnSession ok local=" + local + " handle=" + h
                            + (hadActive ? " hot" : " cold") + " " + dt + "ms");
                    cb.onUrl(local);
                } else {
                    AppUtils.logInfo("p2p-FAILED " + (hadActive ? "hot" : "cold"));
                    PlayLog.warn("PcdnSession open failed url=" + mshdUrl);
                    String log = Pcdn.openMshdLastLog();
                    if (log != null && !log.isEmpty()) {
                        for (String line : log.split("\n")) {
                            if (!line.isEmpty()) PlayLog.warn(line);
                        }
                    }
                    cb.onUrl(null);
                }
            }
        });
        handleRef[0] = handle;
        // A positive handle becomes active before any ready result arrives, so closeActive can
        // close a session that is still opening.
        if (handle > 0) activeHandle = handle;
        else {
            // A handle of 0 or less means the open failed at once. Setting done stops a later
            // timeout from reporting, and the timer is cancelled before null is reported.
            done.set(true);
            ScheduledFuture<?> tf = timeoutBox[0];
            if (tf != null) tf.cancel(false);
            PlayLog.warn("PcdnSession open handle=0 url=" + mshdUrl);
            cb.onUrl(null);
        }
    }

    /**
     * Stores a prewarm result in the slot and then calls each waiter outside the lock, on
     * whichever thread finished the warm open: the ready callback's or the timer's.
     */
    private static void deliverPrewarm(String mshdUrl, String local) {
        ArrayList<Result> waiters;
        synchronized (WARM_LOCK) {
            // The result of a prewarm that a newer one replaced, or that a reset dropped, is
            // ignored and leaves the current warm state alone.
            if (!mshdUrl.equals(sWarmUrl)) {
                return;
            }
            // A null result is stored as well. A later openMshdAsync then finds sWarmLocal null
            // with sWarmPending false and opens normally.
            sWarmLocal = local;
            sWarmPending = false;
            // The waiters are copied and cleared under the lock, so they run without WARM_LOCK
            // held and none is called twice.
            waiters = new ArrayList<>(sWarmWaiters);
            sWarmWaiters.clear();
        }
        PlayLog.info("PcdnSession prewarm done local=" + local + " waiters=" + waiters.size());
        for (Result w : waiters) w.onUrl(local);
    }

    /**
     * Synchronized on the class, so two concurrent closeActive calls cannot both read and close
     * the same handle.
     */
    private static synchronized void closeActive() {
        if (activeHandle > 0) {
            int h = activeHandle;
            activeHandle = 0;
            Pcdn.close(h);
            PlayLog.info("PcdnSession close handle=" + h);
        }
    }
}
