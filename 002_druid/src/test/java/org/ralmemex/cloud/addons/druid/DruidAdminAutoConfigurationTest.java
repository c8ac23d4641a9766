/*
 * Starts three applications on random ports: two monitored ones, each with an in-memory H2 Druid
 * data source, the stat filter and Druid's own stat servlet, and a monitor that runs the starter
 * with login enabled and finds both through simple discovery. One test logs in with a
 * cookie-keeping client, then checks that lists and object answers are merged and that SQL entries
 * are renumbered and routed back for their detail. The other checks that malformed context paths
 * stop startup.
 */
package org.ralmemex.cloud.addons.druid;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralmemex.exception.CattleException;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Two monitored applications with a Druid data source and Druid's own stat servlet, listed by the
 * simple discovery client of a monitor application that runs the starter.
 */
class DruidAdminAutoConfigurationTest {

    /**
     * Monitored applications leave out the starter and Spring Security's servlet
     * auto-configuration, so Druid's own stat servlet answers their /druid requests.
     */
    private static final String NOT_MONITOR = "spring.autoconfigure.exclude="
            + "org.ralmemex.cloud.addons.druid.DruidAdminAutoConfiguration,"
            + "org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration";

    private static ConfigurableApplicationContext first;

    private static ConfigurableApplicationContext second;

    private static ConfigurableApplicationContext monitor;

    /**
     * The cookie manager keeps the session from submitLogin for the later requests.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() {
        // Each application runs a different query, so entries in the merged SQL list can be told
        // apart by their text.
        first = monitored("first", "SELECT 1 FROM DUAL");
        second = monitored("second", "SELECT 2 FROM DUAL");
        // The monitor has no data source of its own, and its discovery entries need the monitored
        // ports, which is why those applications start first.
        monitor = new SpringApplicationBuilder(Application.class).properties(
                "server.port=0",
                "spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration,"
                        + "com.alibaba.druid.spring.boot3.autoconfigure.DruidDataSourceAutoConfigure",
                "cattle.cloud.druid.login-username=admin",
                "cattle.cloud.druid.login-password=secret",
                "spring.cloud.discovery.client.simple.instances.first[0].uri=http://127.0.0.1:" + port(first),
                "spring.cloud.discovery.client.simple.instances.second[0].uri=http://127.0.0.1:" + port(second)).run();
    }

    private static ConfigurableApplicationContext monitored(String name, String sql) {
        ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class).properties(
                "server.port=0", NOT_MONITOR,
                "spring.datasource.url=jdbc:h2:mem:" + name + ";MODE=MySQL",
                "spring.datasource.druid.filters=stat",
                "spring.datasource.druid.stat-view-servlet.enabled=true").run();
        // Runs the query once so the stat filter has recorded it before the monitor asks.
        context.getBean(JdbcTemplate.class).queryForObject(sql, Integer.class);
        return context;
    }

    @AfterAll
    static void stop() {
        // Closes the monitor first, then the applications it queries.
        List.of(monitor, first, second).forEach(ConfigurableApplicationContext::close);
    }

    @Test
    void gathersTheStatisticsOfTheDiscoveredServicesBehindTheLogin() throws Exception {
        // Before login the page gives no JSON result, showing the requests are guarded.
        assertThat(get("/druid/datasource.json")).doesNotContain("ResultCode");

        HttpResponse<String> login = client.send(HttpRequest.newBuilder(monitorUri("/druid/submitLogin"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("loginUsername=admin&loginPassword=secret")).build(),
                HttpResponse.BodyHandlers.ofString());
        // Druid's login answers with the literal text success.
        assertThat(login.body()).isEqualTo("success");

        // Druid keeps its statistics per JVM, so each application here also reports the other's
        assertThat(content("/druid/datasource.json").stream().map(JSONObject.class::cast).map(ds -> ds.getString("URL")))
                .contains("jdbc:h2:mem:first;MODE=MySQL", "jdbc:h2:mem:second;MODE=MySQL");

        // object answers are gathered too, one an instance
        assertThat(content("/druid/basic.json")).hasSize(2)
                .allSatisfy(basic -> assertThat((JSONObject) basic).containsKey("Version"));

        // The merged list holds the entries of both instances, each renumbered by the monitor.
        JSONArray sqls = content("/druid/sql.json");
        JSONObject selectTwo = sqls.stream().map(JSONObject.class::cast)
                .filter(sql -> sql.getString("SQL").startsWith("SELECT 2")).findFirst().orElseThrow();
        assertThat(sqls.stream().map(JSONObject.class::cast).map(sql -> sql.getString("SQL")))
                .anyMatch(sql -> sql.startsWith("SELECT 1"));
        // IDs must be unique across both instances after renumbering, even if each instance
        // numbered its own SQL from the same start.
        assertThat(sqls.stream().map(JSONObject.class::cast).map(sql -> sql.getIntValue("ID"))).doesNotHaveDuplicates();

        // Asks for the detail under the monitor ID; the service must route it to the owning
        // instance and give back that same ID.
        JSONObject detail = JSON.parseObject(get("/druid/sql-" + selectTwo.getIntValue("ID") + ".json"));
        assertThat(detail.getJSONObject("Content").getString("SQL")).startsWith("SELECT 2");
        assertThat(detail.getJSONObject("Content").getIntValue("ID")).isEqualTo(selectTwo.getIntValue("ID"));
    }

    @Test
    void contextPathMustStartButNotEndWithSlash() {
        // One value lacks the leading slash and the other has a trailing one; both must fail
        // startup with a CattleException somewhere in the cause chain.
        for (String contextPath : new String[]{"monitor", "/monitor/"}) {
            Throwable failure = org.assertj.core.api.Assertions.catchThrowable(() -> new SpringApplicationBuilder(Application.class)
                    .properties("server.port=0", "cattle.cloud.druid.context-path=" + contextPath,
                            "spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration,"
                                    + "com.alibaba.druid.spring.boot3.autoconfigure.DruidDataSourceAutoConfigure").run());
            assertThat(ExceptionUtils.getThrowableList(failure)).hasAtLeastOneElementOfType(CattleException.class);
        }
    }

    private JSONArray content(String path) throws Exception {
        JSONObject result = JSON.parseObject(get(path));
        // Requires success code 1 before reading Content.
        assertThat(result.getIntValue("ResultCode")).isEqualTo(1);
        return result.getJSONArray("Content");
    }

    private String get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(monitorUri(path)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static URI monitorUri(String path) {
        return URI.create("http://127.0.0.1:" + port(monitor) + path);
    }

    private static int port(ConfigurableApplicationContext context) {
        // Reads the port actually bound, since every application starts with server.port=0.
        return ((WebServerApplicationContext) context).getWebServer().getPort();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
    }
}
