// Stand-in for the maker's HTTP client library (not served by any registry): builds an Apache
// HttpClient 5 client with the interceptors, timeouts and pool sizes it is given.
package org.jalrenor.client5.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.util.Timeout;

public class HttpBuilder {
    private final List<HttpRequestInterceptor> interceptors = new ArrayList<>();
    private final ConnectionConfig.Builder connectionConfig = ConnectionConfig.custom();
    private final PoolingHttpClientConnectionManagerBuilder pool = PoolingHttpClientConnectionManagerBuilder.create();

    public HttpBuilder addRequestInterceptor(HttpRequestInterceptor interceptor) {
        interceptors.add(interceptor);
        return this;
    }

    public HttpBuilder connectionTimeout(int millis) {
        connectionConfig.setConnectTimeout(Timeout.ofMilliseconds(millis));
        return this;
    }

    public HttpBuilder socketTimeout(int millis) {
        connectionConfig.setSocketTimeout(Timeout.ofMilliseconds(millis));
        return this;
    }

    public HttpBuilder maxTotalConnections(int max) {
        pool.setMaxConnTotal(max);
        return this;
    }

    public HttpBuilder maxConnectionsPerRoute(int max) {
        pool.setMaxConnPerRoute(max);
        return this;
    }

    public CloseableHttpClient build() {
        // No automatic retries: callers such as the readiness check retry with their own backoff.
        HttpClientBuilder builder = HttpClientBuilder.create()
                .disableAutomaticRetries()
                .setConnectionManager(pool.setDefaultConnectionConfig(connectionConfig.build()).build());
        interceptors.forEach(builder::addRequestInterceptorLast);
        return builder.build();
    }
}
