package app.util2;

import com.galnotor.live.App;

/**
 * Java side of native crash capture: once the native handler writes crash/native-crash-* files,
 * the Java handler is made sure to be in place too.
 */
public final class CrashSupport {
    public static void install(App app) {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler(), app));
        }
    }
}
