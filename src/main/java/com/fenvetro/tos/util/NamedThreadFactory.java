/*
 * Creates threads named by appending a running number to a fixed prefix, each with the daemon flag
 * chosen at construction.
 */
package com.fenvetro.tos.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named by a prefix and a number.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger counter = new AtomicInteger();
    private final String prefix;
    private final boolean daemon;

    public NamedThreadFactory(String prefix) {
        // Threads are non-daemon by default, so they keep the JVM running until they end.
        this(prefix, false);
    }

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet numbers threads from 1 with no separator, so the prefix "io-" gives
        // "io-1", then "io-2". The atomic counter keeps numbers distinct when several threads call
        // at once.
        Thread thread = new Thread(r, prefix + counter.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
