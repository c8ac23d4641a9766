/*
 * Static helpers that read the same metadata keys as RegistrationContext, but from a
 * ServiceInstance passed on each call. Region, version, zone and group fall back to "default".
 */
package org.ralmemex.cloud.context;

import static org.ralmemex.cloud.constants.CloudConstants.DEFAULT;
import static org.ralmemex.cloud.constants.MetadataConstants.ACTIVE;
import static org.ralmemex.cloud.constants.MetadataConstants.GROUP;
import static org.ralmemex.cloud.constants.MetadataConstants.REGION;
import static org.ralmemex.cloud.constants.MetadataConstants.SERVICE_TYPE;
import static org.ralmemex.cloud.constants.MetadataConstants.VERSION;
import static org.ralmemex.cloud.constants.MetadataConstants.ZONE;

import org.apache.commons.lang3.BooleanUtils;
import org.ralmemex.utils.auxiliary.MapUtils;
import org.springframework.cloud.client.ServiceInstance;

public class ServiceInstanceContext {

    public static String getRegion(ServiceInstance serviceInstance) {
        return MapUtils.getObject(serviceInstance.getMetadata(), REGION, DEFAULT);
    }

    public static String getVersion(ServiceInstance serviceInstance) {
        return MapUtils.getObject(serviceInstance.getMetadata(), VERSION, DEFAULT);
    }

    public static String getZone(ServiceInstance serviceInstance) {
        return MapUtils.getObject(serviceInstance.getMetadata(), ZONE, DEFAULT);
    }

    /**
     * A missing active key reads as "false", and the value is then parsed by
     * BooleanUtils.toBoolean, which accepts forms such as "true", "yes" or "on" in any case. So
     * "yes" gives true and "enabled" gives false.
     */
    public static boolean isActive(ServiceInstance serviceInstance) {
        return BooleanUtils.toBoolean(MapUtils.getObject(serviceInstance.getMetadata(),
                ACTIVE, Boolean.FALSE.toString()));
    }

    public static String getGroup(ServiceInstance serviceInstance) {
        return MapUtils.getObject(serviceInstance.getMetadata(), GROUP, DEFAULT);
    }

    /**
     * No fallback is passed here, unlike RegistrationContext.getServiceType, which uses "unknown".
     */
    public static String getServiceType(ServiceInstance serviceInstance) {
        return MapUtils.getObject(serviceInstance.getMetadata(), SERVICE_TYPE);
    }

}
