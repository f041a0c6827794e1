/*
 * Handles uncaught exceptions: ThreadDeath goes to the previous default handler when one was
 * given, and every other throwable goes to AppUtils.handleUncaught with the stored context.
 */
package app.util2;

import android.content.Context;

public final class CrashHandler
    implements Thread.UncaughtExceptionHandler
{
    /**
     * May be null, and then a ThreadDeath is dropped.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public final Context context;
    
    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler, Context context)
    {
        this.defaultHandler = defaultHandler;
        this.context = context;
    }
    
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable)
    {
        if (throwable instanceof ThreadDeath)
        {
            Thread.UncaughtExceptionHandler defaultHandler = this.defaultHandler;
            if (defaultHandler != null)
                defaultHandler.uncaughtException(thread, throwable);
        }
        else
        {
            AppUtils.handleUncaught(this.context, thread, throwable, null);
        }
    }
}
