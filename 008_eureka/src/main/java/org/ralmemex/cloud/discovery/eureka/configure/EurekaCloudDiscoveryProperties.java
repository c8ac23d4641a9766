package org.ralmemex.cloud.discovery.eureka.configure;

import org.ralmemex.cloud.discovery.constants.DiscoveryType;
import org.ralmemex.cloud.discovery.properties.BaseCloudDiscoveryProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Eureka 注册中心配置参数对象
 *
 */

@ConfigurationProperties("cattle.cloud.discovery.eureka")
public class EurekaCloudDiscoveryProperties extends BaseCloudDiscoveryProperties {

    /**
     * Eureka 注册中心地址
     */
    private String address = "defaultZone|http://localhost:8761/eureka/";

    /**
     * register instances by IP address.
     */
    private boolean preferIpAddress = false;

    /**
     * Indicates whether this client should fetch the registry from the eureka server.
     */
    private boolean fetchRegistry = true;

    /**
     * Indicates whether this instance should register itself with the eureka server.
     */
    private boolean registerEnabled = true;

    /**
     * Always reports Eureka; there is no setter, so property binding cannot change the type.
     */
    public DiscoveryType getType(){
        return DiscoveryType.Eureka;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The default is a name and a URL joined by '|'; the value set here is stored as given, with
     * no check.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isPreferIpAddress() {
        return preferIpAddress;
    }

    public void setPreferIpAddress(boolean preferIpAddress) {
        this.preferIpAddress = preferIpAddress;
    }

    public boolean isFetchRegistry() {
        return fetchRegistry;
    }

    public void setFetchRegistry(boolean fetchRegistry) {
        this.fetchRegistry = fetchRegistry;
    }

    /**
     * Registering defaults to on, as does fetching the registry, while IP registration defaults to
     * off.
     */
    public boolean isRegisterEnabled() {
        return registerEnabled;
    }

    public void setRegisterEnabled(boolean registerEnabled) {
        this.registerEnabled = registerEnabled;
    }
}
