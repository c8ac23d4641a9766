/*
 * Stand-in for the maker's library org.ralmemex.utils, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.utils.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds a thread factory whose threads are named component-N.
 */
public class NamedThreadFactoryBuilder {

    private String component = "pool";

    private boolean daemon;

    public NamedThreadFactoryBuilder setComponent(String component) {
        this.component = component;
        return this;
    }

    public NamedThreadFactoryBuilder setDaemon(boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    public ThreadFactory build() {
        String prefix = component;
        boolean daemonThreads = daemon;
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(daemonThreads);
            return thread;
        };
    }
}
