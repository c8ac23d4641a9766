/*
 * Runs the starters as a small service. /info answers with this instance's registration fields,
 * and /call/{service} calls a peer three ways and returns the three answers side by side. The
 * controller and the security chain load only in a servlet web application. The nacos profile adds
 * a start-up step that copies the bundled rule files into Nacos configuration.
 */
package org.ralmemex.cloud.example;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ralmemex.cloud.context.RegistrationContext;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The example host of the starters: it answers with its own registration and calls another
 * service through cloudRestTemplate, Feign and WebClient.
 */
@SpringBootApplication
@EnableFeignClients
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    @LoadBalanced
    WebClient.Builder loadBalancedWebClientBuilder() {
        return WebClient.builder();
    }

    /**
     * The example's own pages are open; the Druid monitor keeps its own login.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class ServletConfiguration {

        @Bean
        SecurityFilterChain exampleSecurityFilterChain(HttpSecurity http) throws Exception {
            // Every request is permitted and CSRF is off, so /info and /call/{service} answer
            // without a login.
            return http.authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll())
                    .csrf(csrf -> csrf.disable()).build();
        }
    }

    /**
     * With Nacos, the example publishes its rule files at start; the rule data sources follow.
     */
    @Bean
    @Profile("nacos")
    ApplicationRunner publishRules(Environment environment) {
        return args -> {
            // The Nacos address comes from cattle.cloud.config.nacos.address, and a separate
            // config client is created just for publishing.
            ConfigService configService = NacosFactory.createConfigService(environment.getProperty("cattle.cloud.config.nacos.address"));
            try {
                for (Resource rules : new PathMatchingResourcePatternResolver().getResources("classpath:rules/*.json")) {
                    configService.publishConfig(rules.getFilename(), "DEFAULT_GROUP", rules.getContentAsString(StandardCharsets.UTF_8));
                }
            } finally {
                // Shutting down in the finally block releases the client even when a publish
                // throws.
                configService.shutDown();
            }
        };
    }

    /**
     * Without a url, the peer's service id is read from example.peer and resolved through the load
     * balancer. It does not depend on the {service} path variable of call().
     */
    @FeignClient(name = "${example.peer}")
    interface PeerClient {

        @GetMapping("/info")
        Map<String, String> info();
    }

    @RestController
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class ExampleController {

        private final RegistrationContext registrationContext;
        private final RestTemplate cloudRestTemplate;
        private final PeerClient peerClient;
        private final WebClient.Builder webClientBuilder;

        /**
         * The qualifier selects the RestTemplate bean named cloudRestTemplate when more than one
         * RestTemplate exists.
         */
        ExampleController(RegistrationContext registrationContext, @Qualifier("cloudRestTemplate") RestTemplate cloudRestTemplate,
                          PeerClient peerClient, WebClient.Builder webClientBuilder) {
            this.registrationContext = registrationContext;
            this.cloudRestTemplate = cloudRestTemplate;
            this.peerClient = peerClient;
            this.webClientBuilder = webClientBuilder;
        }

        @GetMapping("/info")
        Map<String, String> info() {
            Map<String, String> info = new LinkedHashMap<>();
            info.put("service", registrationContext.getServiceId());
            // The address is written as host:port, from the registration's host and port.
            info.put("address", registrationContext.getHost() + ":" + registrationContext.getPort());
            info.put("version", registrationContext.getVersion());
            info.put("region", registrationContext.getRegion());
            info.put("zone", registrationContext.getZone());
            info.put("group", registrationContext.getGroup());
            return info;
        }

        @GetMapping("/call/{service}")
        Map<String, Object> call(@PathVariable String service) {
            Map<String, Object> answers = new LinkedHashMap<>();
            // The service id sits in the host position, so the template has to resolve it through
            // discovery, and the JSON answer is read into a raw Map.
            answers.put("restTemplate", cloudRestTemplate.getForObject("http://" + service + "/info", Map.class));
            answers.put("feign", peerClient.info());
            // block() waits for the reactive answer on the request thread. The LinkedHashMap then
            // returns restTemplate, feign and webClient in that order.
            answers.put("webClient", webClientBuilder.build().get().uri("http://" + service + "/info")
                    .retrieve().bodyToMono(Map.class).block());
            return answers;
        }
    }
}
