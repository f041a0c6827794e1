/*
 * Holds one shared single-thread executor, so queued log writes run one at a time in submission
 * order.
 */
package app.util2;

import app.plugin.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 日志写入专用的单线程后台执行器。
 */
public abstract class LogExecutor
{
    public static final ExecutorService executor = Executors
            .newSingleThreadExecutor(new NamedThreadFactory(1));
}
