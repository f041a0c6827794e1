/*
 * Appends timestamped log lines to a file that init chooses, and hands each write to the shared
 * single-thread LogExecutor so callers do not wait on disk IO. writeEntry takes a copy of logFile
 * under the lock, formats the line and queues it. flushPending queues a marker task behind the
 * earlier writes and waits briefly for it. Until init succeeds, writeEntry drops every message.
 */
package app.util2;

import android.content.Context;

import app.net.ActivationRunnable;
import app.listeners.UiTask2;

import java.util.Date;

/**
 * 轻量运行日志：追加写入 {@code <externalFilesDir 或 filesDir>/crash/app-trail.log}，
 * 每条一行 {@code HH:mm:ss.SSS level msg}。
 *
 * <p>
 * 写盘在 {@link LogExecutor} 的后台线程执行；未调用 {@link #init} 或目录不可用时所有写入为空操作。
 */
public abstract class AppLog
{
    public static final DateFormatLocal timeFormat = new DateFormatLocal(0);

    /**
     * logFile 由 {@link #init} 写入、{@link #writeEntry} 读取，用此锁保护；写盘 IO 在锁外执行。
     */
    public static final Object lock = new Object();

    public static java.io.File logFile;

    public static void writeEntry(String level, String msg)
    {
        if (msg == null) return;
        java.io.File f;
        // The rest of the method runs on this copy without holding the lock, so a later init only
        // affects later calls.
        synchronized (lock) { f = logFile; }
        if (f == null) return;
        String line = timeFormat.get().format(new Date())
                + " " + level + " " + msg + "\n";
        byte[] bytes = line.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (bytes == null || bytes.length == 0) return;
        try
        {
            // Rejected or failing submissions are swallowed, so logging never throws into the
            // caller.
            LogExecutor.executor.execute(new UiTask2(f, bytes));
        }
        catch (Throwable t) {}
    }

    /**
     * 等待后台日志队列排空，最多阻塞 300ms，超时不抛。
     */
    public static void flushPending()
    {
        try
        {
            java.util.concurrent.Future<?> f = LogExecutor.executor
                    .submit(new ActivationRunnable(8));
            // On a single-thread executor this future completes only after every write queued
            // before it; a timeout just returns.
            f.get(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        catch (Throwable ignored) {}
    }

    public static void init(Context context)
    {
        if (context == null) return;
        java.io.File externalDir = context.getExternalFilesDir(null);
        if (externalDir == null) externalDir = context.getFilesDir();
        String logPath = null;
        if (externalDir != null)
        {
            java.io.File crashDir = new java.io.File(externalDir, "crash");
            crashDir.mkdirs();
            logPath = crashDir.getAbsolutePath();
        }
        if (logPath == null || logPath.isEmpty()) return;
        synchronized (lock)
        {
            logFile = new java.io.File(logPath, "app-trail.log");
        }
    }
}
