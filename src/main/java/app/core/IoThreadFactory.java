/*
 * Creates named worker threads numbered from one by a shared atomic counter.
 */
package app.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class IoThreadFactory implements ThreadFactory {
    public final AtomicInteger threadCount = new AtomicInteger();

    @Override
    public final Thread newThread(Runnable runnable) {
        // Names run cm-io-1, cm-io-2 and so on; priority 4 is one below Thread.NORM_PRIORITY.
        Thread thread = new Thread(runnable, "cm-io-" + threadCount.incrementAndGet());
        thread.setPriority(4);
        return thread;
    }
}
