/*
 * Shared names for the "#H['key']" expression syntax, bean names for the weighted random
 * processors, and trace or span tag keys.
 */
package org.ralmemex.cloud.strategy.constants;

public class StrategyConstants {

    public static final String EXPRESSION_PREFIX = "H";

    /**
     * As a regex this matches "#H['", one or more non-whitespace characters, then "']". The two
     * SUB constants below are those same literal delimiters.
     */
    public static final String EXPRESSION_REGEX = "\\#H\\['\\S+'\\]";

    public static final String EXPRESSION_SUB_PREFIX = "#H['";

    public static final String EXPRESSION_SUB_SUFFIX = "']";

    /**
     * Bean name that StrategyContext uses to fetch the WeightRandomProcessor for gray routes.
     */
    public static final String ROUTE_WEIGHT_RANDOM_PROCESSOR = "routeWeightRandomProcess";

    public static final String LOAD_BALANCER_WEIGHT_RANDOM_PROCESSOR = "loadBalancerWeightRandomProcess";

    public static final String SERVICE = "service";

    public static final String GATEWAY = "gateway";

    public static final String TRACE_ID = "trace-id";

    public static final String SPAN_ID = "span-id";

    public static final String ERROR_OBJECT = "error.object";

    public static final String IGNORED = "ignored";

    public static final String SPAN_TAG_PLATFORM_NAME = "platform";

}
