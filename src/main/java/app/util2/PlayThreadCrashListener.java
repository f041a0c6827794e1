package app.util2;

public interface PlayThreadCrashListener
{
    /**
     * play 线程内捕获到 Throwable 时回调。
     */
    void onPlayThreadCrash(Throwable throwable);
}
