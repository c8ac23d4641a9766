/*
 * Mutable per-call state that all client phases share, with Lombok-generated accessors. It holds
 * the request and response details, the local and target instances, the target URI, the elapsed
 * time and any error.
 */
package org.ralmemex.cloud.discovery.enhancement.plugin;

import java.net.URI;

import org.springframework.cloud.client.ServiceInstance;

import lombok.Data;

/**
 * 一次调用的插件上下文，各阶段共享
 */
@Data
public class PluginContext {

    private RequestContext request;

    private ResponseContext response;

    private ServiceInstance localServiceInstance;

    private ServiceInstance targetServiceInstance;

    /** 目标地址 */
    private URI targetUri;

    /** 调用耗时(毫秒) */
    private long delay;

    private Throwable throwable;

    /**
     * 目标实例(未经负载均衡时为null)与目标地址
     */
    public void setTargetServiceInstance(ServiceInstance targetServiceInstance, URI targetUri) {
        this.targetServiceInstance = targetServiceInstance;
        this.targetUri = targetUri;
    }
}
