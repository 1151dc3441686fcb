/*
 * Holds every client setting as a fluent setter paired with a getter, and create builds the client
 * from them. Per ClientCreateTest, the implementation's create throws IllegalArgumentException
 * when the service ID supplier yields an empty string, the node ID or token provider is null, or
 * the service name is empty. When singleTenantTechnicalServerName is unset, create fills it with
 * PlatformFederationClientConstants.DEFAULT_TENANT_ID, and the getter then returns that value.
 */
package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerConfig;
import com.jalrenor.platformfederation.client.entitlement.EntitlementProvider;

import java.time.Duration;
import java.util.function.Supplier;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.facade.EventingFacade;

/**
 * Configuration of a {@link PlatformFederationClient}; each setter returns the builder so calls chain.
 */
public interface PlatformFederationClientBuilder {

    /**
     * Validation happens here and not in the setters, so setting a null or blank value does not
     * fail until create is called.
     */
    PlatformFederationClient create();

    PlatformFederationClientBuilder routerPort(int routerPort);

    PlatformFederationClientBuilder routerHost(String routerHost);

    /**
     * A supplier rather than a value, so the service ID is read by calling it. An empty result
     * makes create fail.
     */
    PlatformFederationClientBuilder serviceIdSupplier(Supplier<String> serviceIdSupplier);

    PlatformFederationClientBuilder serviceName(String serviceName);

    PlatformFederationClientBuilder nodeId(String nodeId);

    PlatformFederationClientBuilder authTokenExpirySecs(long authTokenExpirySecs);

    /**
     * The provider is called with a TokenRequest. The example derives the expiry from that
     * request's getExpiresIn times 1000.
     */
    PlatformFederationClientBuilder tokenProvider(TokenProvider tokenProvider);

    PlatformFederationClientBuilder connectionTimeoutMillis(int connectionTimeoutMillis);

    PlatformFederationClientBuilder requestTimeoutMillis(int requestTimeoutMillis);

    PlatformFederationClientBuilder maxConnections(int maxConnections);

    PlatformFederationClientBuilder traceHeaderSupplier(Supplier<String> traceIdSupplier);

    PlatformFederationClientBuilder tenantProvider(TenantContextProvider tenantProvider);

    PlatformFederationClientBuilder eventingFacade(EventingFacade eventingFacade);

    /**
     * ClientCreateTest reads this getter after create and expects the default tenant ID when the
     * setter was never called.
     */
    PlatformFederationClientBuilder singleTenantTechnicalServerName(String singleTenantTechnicalServerName);

    PlatformFederationClientBuilder userAgent(String userAgent);

    /**
     * CircuitBreakerConfig carries its own enabled flag as well, so both this setter and the
     * config take part in the breaker settings.
     */
    PlatformFederationClientBuilder circuitBreakerEnabled(boolean enabled);

    PlatformFederationClientBuilder circuitBreakerConfig(CircuitBreakerConfig config);

    PlatformFederationClientBuilder entitlementProvider(EntitlementProvider provider);

    PlatformFederationClientBuilder entitlementCacheTtl(Duration ttl);

    PlatformFederationClientBuilder federationNotEnabledLogInterval(Duration interval);

    int getRouterPort();

    String getRouterHost();

    Supplier<String> getServiceIdSupplier();

    String getServiceName();

    String getNodeId();

    long getAuthTokenExpirySecs();

    TokenProvider getTokenProvider();

    int getConnectionTimeoutMillis();

    int getRequestTimeoutMillis();

    int getMaxConnections();

    Supplier<String> getTraceHeaderSupplier();

    TenantContextProvider getTenantProvider();

    EventingFacade getEventingFacade();

    String getSingleTenantTechnicalServerName();

    String getUserAgent();

    boolean isCircuitBreakerEnabled();

    EntitlementProvider getEntitlementProvider();

    Duration getEntitlementCacheTtl();

    Duration getFederationNotEnabledLogInterval();
}
