/*
 * Stand-in for the server's thread pool (com.idoox.util.ThreadPool), which is not available here:
 * up to maxThreads threads run handle(Object) for the jobs given; getFreeThreadsCount tells how
 * many more jobs can start at once.
 */
package com.idoox.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadPool {

    private final int maxThreads;
    private final AtomicInteger busy = new AtomicInteger();
    private final ThreadPoolExecutor executor;

    public ThreadPool(String name, int minThreads, int maxThreads, boolean unused) {
        this.maxThreads = maxThreads;
        AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(minThreads, maxThreads, 60, TimeUnit.SECONDS, new SynchronousQueue(), r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    protected abstract void handle(Object job);

    public void job(final Object job) {
        busy.incrementAndGet();
        executor.execute(() -> {
            try {
                handle(job);
            } finally {
                busy.decrementAndGet();
            }
        });
    }

    public int getFreeThreadsCount() {
        return maxThreads - busy.get();
    }

    public void destroy() {
        executor.shutdown();
    }
}
