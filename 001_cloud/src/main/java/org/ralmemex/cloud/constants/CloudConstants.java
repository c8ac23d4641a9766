/*
 * Bean names for the load-balanced RestTemplate and its utility, plus the "unknown" and "default"
 * fallbacks for metadata lookups.
 */
package org.ralmemex.cloud.constants;

public class CloudConstants {

    public final static String UNKNOWN = "unknown";

    public final static String REST_TEMPLATE_NAME = "cloudRestTemplate";

    public final static String REST_TEMPLATE_UTILS_NAME = "cloudRestTemplateUtils";

    public final static String DEFAULT = "default";

}
