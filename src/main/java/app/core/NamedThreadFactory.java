/*
 * Creates threads with a fixed name per kind, so they can be told apart in thread dumps. Kinds 0
 * and 2 run at minimum priority and kind 1 one step above normal. Kind 2 and every kind outside 0
 * to 2 make daemon threads.
 */
package app.core;

import java.util.concurrent.ThreadFactory;

/**
 * Creates the app's named worker threads; {@code kind} selects name, priority and daemon flag.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind; // 0..3 selects behaviour

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (kind) {
            case 0: {
                Thread t = new Thread(r, "cm-mesh");
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
            case 1: {
                Thread t = new Thread(r, "cm-play");
                t.setPriority(Thread.NORM_PRIORITY + 1);
                return t;
            }
            case 2: {
                Thread t = new Thread(r, "cm-ahead");
                t.setPriority(Thread.MIN_PRIORITY);
                // Daemon threads don't keep the JVM alive; threads of kinds 0 and 1 inherit the
                // creating thread's daemon status.
                t.setDaemon(true);
                return t;
            }
            default: {
                Thread t = new Thread(r, "where");
                t.setDaemon(true);
                return t;
            }
        }
    }
}
