/*
 * Sends a blocking HTTP GET with a new client per call and maps the UTF-8 JSON body onto the
 * requested type, returning null on I/O or protocol failure.
 */
package org.ralmemex.cloud.addons.druid.utils;

import com.alibaba.fastjson2.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.AbstractHttpClientResponseHandler;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class HttpUtils {
    /**
     * Header name and value that get adds to every request.
     */
    private static final String INVOKER_SOURCE = "invoker";
    private static final String INVOKER_OWNER = "cattle";

    /**
     * http 发起get请求
     */
    public static <T> T get(String url,
                            Class<T> resultType) {
        // The client is created and closed inside each call, so no connections are reused between
        // calls.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Content-type", "application/json");
            httpGet.setHeader(INVOKER_SOURCE, INVOKER_OWNER);
            // The base handler throws an IOException for any status of 300 or above before
            // handleEntity runs.
            return httpClient.execute(httpGet, new AbstractHttpClientResponseHandler<T>() {
                @Override
                public T handleEntity(HttpEntity entity) throws IOException {
                    try {
                        String body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                        return JSON.parseObject(body, resultType);
                    } catch (ParseException ex) {
                        // Wrapping ParseException as a ClientProtocolException makes it an
                        // IOException, so it reaches the catch below.
                        throw new ClientProtocolException(ex);
                    }
                }
            });
        } catch (IOException e) {
            // Transport errors, statuses of 300 or above and unreadable bodies all end here, so
            // callers cannot tell them apart.
            return null;
        }
    }
}
