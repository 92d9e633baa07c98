/*
 * Builds single-threaded executors from a given thread factory. Each is wrapped so callers cannot
 * change its pool settings.
 */
package app.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorFactory {
    public ExecutorFactory(ExecutorKey key) {
    }

    public final ExecutorService newSingleThreadExecutor(ThreadFactory threadFactory) {
        // One core thread with an unbounded queue. Because core timeout is allowed, the thread
        // exits after 60 idle seconds and a new one is made for the next task.
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
        tpe.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(tpe);
    }

    public final ScheduledExecutorService newScheduledExecutor(ThreadFactory threadFactory) {
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1, threadFactory));
    }

}
