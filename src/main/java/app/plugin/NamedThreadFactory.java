package app.plugin;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of an executor by kind (1: the log writer, 2: the plugin calls).
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, (kind == 1 ? "ms-log-" : "ms-plugin-") + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
