package com.jalrenor.platformfederation.client.http;

import com.jalrenor.platformfederation.client.PlatformFederationClientBuilder;
import com.jalrenor.platformfederation.client.token.TokenHolder;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.client5.http.HttpBuilder;
import org.jalrenor.client5.http.ServiceHttpBuilder;

/**
 * Factory for creating HTTP clients with appropriate configurations.
 * Supports PFED for system services and Jfbus.
 */
public class HttpClientFactory {

    /**
     * Creates HTTP client for Jfbus with bearer token authentication.
     *
     * @param builder The Platform Federation client builder with configuration.
     * @param tokenHolder Token holder for automatic authentication header injection.
     * @return Configured Apache HTTP client for Jfbus.
     */
    public static CloseableHttpClient createJfbusClient(PlatformFederationClientBuilder builder, TokenHolder tokenHolder) {
        // The Jfbus client keeps the builder's default timeouts and pool sizes; only the system
        // client applies the configured limits.
        var httpBuilder = new ServiceHttpBuilder("jfbus");

        // Add Authorization interceptor for bearer token
        httpBuilder.addRequestInterceptor(new TokenAuthInterceptor(tokenHolder));
        addCommonInterceptors(httpBuilder, builder);

        return httpBuilder.build();
    }

    /**
     * Creates HTTP client for system services communication.
     *
     * @param builder The Platform Federation client builder with configuration.
     * @return Configured Apache HTTP client for PFED.
     */
    public static CloseableHttpClient createSystemClient(PlatformFederationClientBuilder builder) {
        var httpBuilder = new ServiceHttpBuilder("pfed")
            .connectionTimeout(builder.getConnectionTimeoutMillis())  // connection establishment timeout (MILLISECONDS)
            .socketTimeout(builder.getRequestTimeoutMillis())                                              // socket timeout (MILLISECONDS)
            .maxTotalConnections(builder.getMaxConnections())                                              // max total connections in pool
            .maxConnectionsPerRoute(builder.getMaxConnections());                                          // max connections per host

        addCommonInterceptors(httpBuilder, builder);

        return httpBuilder.build();
    }

    private static void addCommonInterceptors(HttpBuilder httpBuilder, PlatformFederationClientBuilder builder) {
        // Add HTTP headers interceptor (sends User-Agent, X-JFrog-Node-Id, X-JFrog-Service-Id)
        httpBuilder.addRequestInterceptor(new HeadersRequestInterceptor(builder.getNodeId(), builder.getServiceIdSupplier(), builder.getUserAgent()));

        // Add TraceId interceptor for HTTP (sends uber-trace-id header)
        if (builder.getTraceHeaderSupplier() != null) {
            // With no trace supplier the interceptor is left out entirely, so no trace header is
            // ever sent.
            httpBuilder.addRequestInterceptor(new TraceIdRequestInterceptor(builder.getTraceHeaderSupplier()));
        }

        // Add TenantContext interceptor for HTTP (sends X-JFrog-Tenant-Id header) when enabled
        TenantContextProvider tenantProvider = builder.getTenantProvider();
        // The provider is checked only once, when the client is built; a provider enabled later
        // adds no tenant header to this client.
        if (tenantProvider != null && tenantProvider.isEnabled()) {
            httpBuilder.addRequestInterceptor(new TenantIdRequestInterceptor(tenantProvider));
        }
    }

}
