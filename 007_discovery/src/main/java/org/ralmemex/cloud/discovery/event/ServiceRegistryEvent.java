/*
 * Callback invoked with a service registration.
 */
package org.ralmemex.cloud.discovery.event;

import org.springframework.cloud.client.serviceregistry.Registration;

public interface ServiceRegistryEvent {

    void onRegister(Registration registration);

}
