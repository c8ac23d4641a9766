/*
 * Stand-in for the maker's library org.ralmemex.eventbus, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.eventbus.core;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.DisposableBean;

/**
 * The sync controller runs subscribers on the posting thread; the async one on its own threads.
 */
public class EventBusControllerFactory implements DisposableBean {

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final EventBus syncController = new EventBus("sync");

    private final EventBus asyncController = new AsyncEventBus("async", executor);

    public EventBus getSyncController() {
        return syncController;
    }

    public EventBus getAsyncController() {
        return asyncController;
    }

    @Override
    public void destroy() {
        executor.shutdown();
    }
}
