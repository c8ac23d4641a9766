package org.ralmemex.stubs.nacos;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NacosServerStandInTest {

    private static NacosServerStandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = new NacosServerStandIn(freePort()).start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * A free port whose gRPC neighbour, 1000 above it, is free too.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort() - NacosServerStandIn.GRPC_PORT_OFFSET;
        }
    }

    @Test
    void configIsPublishedReadListenedAndRemoved() throws Exception {
        ConfigService configService = NacosFactory.createConfigService("127.0.0.1:" + server.getPort());
        assertThat(configService.getConfig("rules.json", "DEFAULT_GROUP", 3000)).isNull();

        assertThat(configService.publishConfig("rules.json", "DEFAULT_GROUP", "v1")).isTrue();
        assertThat(configService.getConfig("rules.json", "DEFAULT_GROUP", 3000)).isEqualTo("v1");

        List<String> seen = new CopyOnWriteArrayList<>();
        configService.addListener("rules.json", "DEFAULT_GROUP", new AbstractListener() {
            @Override
            public void receiveConfigInfo(String configInfo) {
                seen.add(configInfo);
            }
        });
        configService.publishConfig("rules.json", "DEFAULT_GROUP", "v2");
        Awaitility.await().untilAsserted(() -> assertThat(seen).contains("v2"));

        assertThat(configService.removeConfig("rules.json", "DEFAULT_GROUP")).isTrue();
        assertThat(configService.getConfig("rules.json", "DEFAULT_GROUP", 3000)).isNull();
        configService.shutDown();
    }

    @Test
    void registeredInstanceIsListed() throws Exception {
        NamingService namingService = NacosFactory.createNamingService("127.0.0.1:" + server.getPort());
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        instance.setPort(8080);
        namingService.registerInstance("orders", instance);

        Awaitility.await().untilAsserted(() -> assertThat(namingService.selectInstances("orders", true))
                .extracting(Instance::getPort).containsExactly(8080));
        assertThat(namingService.getServicesOfServer(1, 10).getData()).containsExactly("orders");

        namingService.deregisterInstance("orders", "127.0.0.1", 8080);
        Awaitility.await().untilAsserted(() -> assertThat(namingService.selectInstances("orders", true)).isEmpty());
        namingService.shutDown();
    }
}
