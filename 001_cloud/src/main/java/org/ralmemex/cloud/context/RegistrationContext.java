/*
 * Read-only view of the local service's Registration, exposed as a bean by CloudAutoConfiguration.
 * Identity getters delegate directly to the registration. Metadata getters look up
 * MetadataConstants keys through MapUtils.getObject, with "default" as the fallback for region,
 * version, zone and group.
 */
package org.ralmemex.cloud.context;

import static org.ralmemex.cloud.constants.CloudConstants.DEFAULT;
import static org.ralmemex.cloud.constants.CloudConstants.UNKNOWN;
import static org.ralmemex.cloud.constants.MetadataConstants.GROUP;
import static org.ralmemex.cloud.constants.MetadataConstants.REGION;
import static org.ralmemex.cloud.constants.MetadataConstants.SERVICE_TYPE;
import static org.ralmemex.cloud.constants.MetadataConstants.VERSION;
import static org.ralmemex.cloud.constants.MetadataConstants.ZONE;

import org.ralmemex.utils.auxiliary.MapUtils;
import org.springframework.cloud.client.serviceregistry.Registration;

/**
 * RegistrationContext提供获取注册信息的方法
 */
public class RegistrationContext {

    /**
     * Nothing is cached: every getter reads the registration at call time.
     */
    private Registration registration;

    public RegistrationContext(Registration registration) {
        this.registration = registration;
    }

    public String getServiceId() {
        return registration.getServiceId();
    }

    public String getHost() {
        return registration.getHost();
    }

    public int getPort() {
        return registration.getPort();
    }

    public String getRegion() {
        return MapUtils.getObject(registration.getMetadata(), REGION, DEFAULT);
    }

    public String getVersion() {
        return MapUtils.getObject(registration.getMetadata(), VERSION, DEFAULT);
    }

    public String getZone() {
        return MapUtils.getObject(registration.getMetadata(), ZONE, DEFAULT);
    }

    /**
     * Unlike the other metadata getters, this one falls back to "unknown", not "default".
     */
    public String getServiceType() {
        return MapUtils.getObject(registration.getMetadata(), SERVICE_TYPE, UNKNOWN);
    }

    public String getGroup() {
        return MapUtils.getObject(registration.getMetadata(), GROUP, DEFAULT);
    }

    /**
     * No fallback is passed for an arbitrary key, so the result is whatever MapUtils.getObject
     * yields when the key is absent.
     */
    public String getMetadataValue(String key) {
        return MapUtils.getObject(registration.getMetadata(), key);
    }

}
