/*
 * Keys into a registration's or instance's metadata map. Region, zone, group, version,
 * service-type and active are read by RegistrationContext or ServiceInstanceContext, and active is
 * parsed as a boolean.
 */
package org.ralmemex.cloud.constants;

public class MetadataConstants {

    public final static String APPLICATION_NAME = "application-name";

    public final static String SERVICE_TYPE = "service-type";

    public final static String CONTEXT_PATH = "context-path";

    public final static String GATEWAY = "gateway";

    public final static String REGION = "region";

    public final static String ZONE = "zone";

    public final static String CAMPUS = "campus";

    public final static String GROUP = "group";

    public final static String VERSION = "version";

    public final static String ACTIVE = "active";

}
