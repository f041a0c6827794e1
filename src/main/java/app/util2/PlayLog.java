/*
 * Logs play messages both through AppUtils and as lines queued on LogExecutor for play.log. Each
 * level method adds a one-letter level prefix, and writeLine adds a second-precision timestamp.
 */
package app.util2;

import android.content.Context;

import app.listeners.UiTask2;

import app.util2.AppUtils;

import java.util.Date;

/**
 * play 场景日志：同时输出到 {@link AppUtils} 的日志，并把每条追加到
 * {@code <externalFilesDir 或 filesDir>/play.log}，一行式 {@code HH:mm:ss level msg}。
 *
 * <p>写盘在 {@link LogExecutor} 的后台线程串行执行，失败静默吞掉。
 */
public abstract class PlayLog
{
    /** 为 null 时不写文件。 */
    public static Context appContext;
    
    public static final DateFormatLocal timeFormat = new DateFormatLocal(1);

    public static void writeLine(String line)
    {
        // Until appContext is set, messages still reach AppUtils but nothing is queued for the
        // file.
        if (appContext == null) return;
        // The directory is looked up again on every call rather than cached.
        java.io.File dir = appContext.getExternalFilesDir(null);
        if (dir == null) dir = appContext.getFilesDir();
        if (dir == null) return;
        java.io.File f = new java.io.File(dir, "play.log");
        String entry = timeFormat.get().format(new Date())
                + " " + line + '\n';
        byte[] bytes = entry.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (bytes == null || bytes.length == 0) return;
        try
        {
            LogExecutor.executor.execute(new UiTask2(f, bytes));
        }
        catch (Throwable ignored) {}
    }

    public static void info(String msg)
    {
        AppUtils.logInfo(msg);
        writeLine("I " + msg);
    }
    
    public static void warn(String msg)
    {
        AppUtils.logWarn(msg);
        writeLine("W " + msg);
    }

    /** 记录带异常的 WARN 到 play.log。 */
    public static void warnWithError(String msg, Throwable thr)
    {
        AppUtils.logError(msg, thr);
        writeLine("W " + msg);
        if (thr != null)
        {
            // No stack trace goes to the file, only an indented second line with the class's
            // simple name and message, for example "  IOException: timeout".
            writeLine("  " + thr.getClass().getSimpleName() + ": " + thr.getMessage());
        }
    }
}
