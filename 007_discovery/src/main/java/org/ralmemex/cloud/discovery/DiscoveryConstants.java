/*
 * Holds shared names and ordering values for the discovery module. They include the bean names for
 * the load-balanced RestTemplate and its utility, some metadata keys, and filter or interceptor
 * order values for servlet and reactive servers and for RestTemplate, Feign and gateway clients.
 * Because lower order values run first, the server transfer filters (HIGHEST_PRECEDENCE + 9) run
 * just ahead of the enhanced filters (+10). The client transfer interceptors sit at
 * LOWEST_PRECEDENCE - 1, just before anything at the lowest precedence. Both gateway values are
 * 10151, so they alone do not fix the order between those two filters.
 */
package org.ralmemex.cloud.discovery;

import org.springframework.core.Ordered;

/**
 * 常量定义类.
 *
 */
public class DiscoveryConstants {
    /**
     * 框架的cloudRestTemplate Bean名称.
     */
    public static final String REST_TEMPLATE_NAME = "cloudRestTemplate";

    /**
     * 框架的cloudRestTemplate WebUtils Bean名称.
     */
    public static final String REST_TEMPLATE_UTILS_NAME = "cloudRestTemplateUtils";

    /**
     * 应用名称.
     */
    public static final String APPLICATION_NAME = "application-name";

    /**
     * context path.
     */
    public static final String CONTEXT_PATH = "context-path";

    /**
     * 未知.
     */
    public static final String UNKNOWN = "unknown";

    /**
     * 服务的version.
     */
    public static final String VERSION = "version";

    /**
     * Only static constants live here, so the private constructor blocks instantiation.
     */
    private DiscoveryConstants() {}

    /**
     * 优先级定义.
     *
     */
    public static class Order {
        /**
         * 服务端(主要是具体微服务).
         *
         */
        public static class Server {
            /**
             * Servlet应用类型(like:Spring Mvc/Dubbo Rest等).
             *
             */
            public static class Servlet {
                /** Servlet转换过滤器顺序(需要获取body体,必须在最顶层). */
                public static final int TRANSFER_FILTER_ORDER = Ordered.HIGHEST_PRECEDENCE + 9;

                /** 扩展过滤器顺序(需要保证在最第一个). */
                public static final int ENHANCED_FILTER_ORDER = Ordered.HIGHEST_PRECEDENCE + 10;
            }

            /**
             * Reactive应用类型.
             *
             */
            public static class Reactive {
                /** Reactive转换过滤器顺序(需要获取body体,必须在最顶层). */
                public static final int TRANSFER_FILTER_ORDER = Ordered.HIGHEST_PRECEDENCE + 9;

                /** 扩展过滤器顺序(需要保证获取body体转换后执行). */
                public static final int ENHANCED_FILTER_ORDER = Ordered.HIGHEST_PRECEDENCE + 10;
            }
        }

        /**
         * 客户端(包括RestTemplate,FeignClient类型).
         *
         */
        public static class Client {
            /**
             * RestTemplate类型.
             *
             */
            public static class RestTemplate {
                /** 流转信息转换拦截器顺序(主要转换成http请求头部格式). */
                public static final int TRANSFER_INTERCEPTOR_ORDER = Ordered.LOWEST_PRECEDENCE - 1;
            }

            /**
             * FeignClient类型.
             *
             */
            public static class Feign {
                /** 流转信息转换拦截器顺序(主要转换成http请求头部格式). */
                public static final int TRANSFER_INTERCEPTOR_ORDER = Ordered.LOWEST_PRECEDENCE - 1;
            }

            /**
             * SCG网关类型.
             *
             */
            public static class Scg {
                /** Reactive转换拦截器顺序(需要放在WebFilter顶端,没有实现Ordered接口,):SCG网关使用. */
                public static final int TRANSFER_FILTER_ORDER = 10151;

                /** Reactive流转信息补充拦截器顺序(实际顺序需要为最顶层):SCG网关. */
                public static final int ENHANCED_FILTER_ORDER = 10151;
            }
        }
    }
}
