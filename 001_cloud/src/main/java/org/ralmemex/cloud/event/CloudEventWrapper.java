/*
 * Publishes any object to the event bus through either the async or the sync controller, which is
 * fetched from EventBusControllerFactory on each call.
 */
package org.ralmemex.cloud.event;

import org.ralmemex.eventbus.core.EventBusControllerFactory;

/**
 * 事件封装类
 */
public class CloudEventWrapper {

    private EventBusControllerFactory eventBusControllerFactory;

    public CloudEventWrapper(EventBusControllerFactory eventBusControllerFactory) {
        this.eventBusControllerFactory = eventBusControllerFactory;
    }

    public void asyncPublish(Object object) {
        eventBusControllerFactory.getAsyncController().post(object);
    }

    public void syncPublish(Object object) {
        eventBusControllerFactory.getSyncController().post(object);
    }

}
