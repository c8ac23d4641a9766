/*
 * Binds cattle.cloud.discovery.version and the map cattle.cloud.discovery.metadata.content.<key>.
 * The nested Metadata object holds the map, so both settings sit under one prefix.
 */
package org.ralmemex.cloud.discovery.properties;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 服务注册信息配置：版本与共享元数据，由各注册中心的属性处理器写入注册实例
 *
 */
@ConfigurationProperties("cattle.cloud.discovery")
public class DiscoveryInfoProperties {

    /** 服务版本 */
    private String version;

    /** 服务元数据 */
    private Metadata metadata = new Metadata();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Created eagerly with an empty map, so getMetadata().getContent() returns a map even when
     * nothing is configured, unless a setter has been given null.
     */
    public static class Metadata {

        /** 元数据内容 */
        private Map<String, String> content = new HashMap<>();

        public Map<String, String> getContent() {
            return content;
        }

        public void setContent(Map<String, String> content) {
            this.content = content;
        }
    }
}
