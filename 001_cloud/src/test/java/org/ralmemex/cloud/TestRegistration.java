/*
 * Adapts a DefaultServiceInstance to Registration so tests can supply a local registration bean;
 * every accessor reads through to the wrapped instance except isSecure.
 */
package org.ralmemex.cloud;

import java.net.URI;
import java.util.Map;

import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.serviceregistry.Registration;

/**
 * The local registration a service registry client would give, for the tests of every module.
 */
public record TestRegistration(DefaultServiceInstance instance) implements Registration {

    public static TestRegistration of(String serviceId, Map<String, String> metadata) {
        return new TestRegistration(new DefaultServiceInstance(serviceId + "-1", serviceId, "127.0.0.1", 8080, false, metadata));
    }

    @Override
    public String getServiceId() {
        return instance.getServiceId();
    }

    @Override
    public String getHost() {
        return instance.getHost();
    }

    @Override
    public int getPort() {
        return instance.getPort();
    }

    @Override
    public boolean isSecure() {
        // Fixed false, matching the instance that of builds.
        return false;
    }

    @Override
    public URI getUri() {
        return instance.getUri();
    }

    @Override
    public Map<String, String> getMetadata() {
        return instance.getMetadata();
    }
}
