package org.ralmemex.cloud.strategy.constants;

/**
 * @Description 类型
 */
public enum InterceptorType {
    /**
     * Feign
     */
    Feign,
    /**
     * RestTemplate
     */
    RestTemplate,
    /**
     * WebClient
     */
    WebClient,

}
