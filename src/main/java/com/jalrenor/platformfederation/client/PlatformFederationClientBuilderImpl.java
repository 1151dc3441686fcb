package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerConfig;
import com.jalrenor.platformfederation.client.entitlement.EntitlementProvider;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.facade.EventingFacade;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic builder for Platform Federation client SDK.
 * <p>
 * This builder provides a common configuration interface
 * that can be used to build clients for any service.
 * </p>
 */
public class PlatformFederationClientBuilderImpl implements PlatformFederationClientBuilder {
    private static final Logger log = LoggerFactory.getLogger(PlatformFederationClientBuilderImpl.class);

    /**
     * Up to 20 pooled connections unless overridden; no range check is applied here, so zero or
     * negative values pass straight through to the client.
     */
    private int maxConnections = 20;
    /**
     * 2 seconds as an int: TimeUnit.SECONDS.toMillis(2) = 2000 ms; the cast is lossless for any
     * value below about 24 days.
     */
    private int connectionTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(2);
    /**
     * 25 seconds, i.e. 25000 ms; bounds a whole request, whereas the connection timeout bounds
     * only the connect step.
     */
    private int requestTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(25);

    /**
     * 4 hours expressed in seconds: 4 * 3600 = 14400.
     */
    private long authTokenExpirySecs = TimeUnit.HOURS.toSeconds(4);

    private int routerPort = 8082;
    private String routerHost = "localhost";
    private Supplier<String> serviceIdSupplier;
    private String serviceName;
    private String nodeId;
    private TokenProvider tokenProvider;
    private Supplier<String> traceIdSupplier;
    private TenantContextProvider tenantContextProvider;
    private EventingFacade eventingFacade;
    private String singleTenantTechnicalServerName;
    private String userAgent;
    private boolean circuitBreakerEnabled = true;
    private CircuitBreakerConfig circuitBreakerConfig;
    private EntitlementProvider entitlementProvider;
    private Duration entitlementCacheTtl = Duration.ofMinutes(1);
    private Duration federationNotEnabledLogInterval = Duration.ofMinutes(15);

    /**
     * Creates a new builder for the generic client SDK.
     * <p>
     * You must set the following required fields:
     * <ul>
     *   <li>{@link #serviceIdSupplier(Supplier)} - Supplier that resolves the service ID</li>
     *   <li>{@link #serviceName(String)} - The service making calls</li>
     *   <li>{@link #nodeId(String)} - Node identifier for this client instance</li>
     *   <li>{@link #tokenProvider(TokenProvider)} - Provider for authentication tokens</li>
     * </ul>
     * </p>
     *
     * @return A new {@link PlatformFederationClientBuilder} instance
     */
    public static PlatformFederationClientBuilder newBuilder() {
        return new PlatformFederationClientBuilderImpl();
    }

    /**
     * Creates a new {@link PlatformFederationClient}.
     *
     * @return A new {@link PlatformFederationClient}.
     * @throws IllegalArgumentException if required configuration is missing
     */
    public PlatformFederationClient create() {
        validateConfiguration();
        return new PlatformFederationClientImpl(this);
    }

    /**
     * Runs on every create(), so the service ID supplier is called once per create() and its value
     * is checked but not stored. This method also mutates the builder by filling in the
     * single-tenant default.
     */
    private void validateConfiguration() {
        if (serviceIdSupplier == null) {
            throw new IllegalArgumentException("serviceIdSupplier is mandatory and cannot be null");
        }
        // An empty string is rejected as well as null, so a supplier that resolves lazily must
        // already have its value by the time create() is called.
        String serviceId = serviceIdSupplier.get();
        if (serviceId == null || serviceId.isEmpty()) {
            throw new IllegalArgumentException("serviceIdSupplier must return a non-null, non-empty service ID");
        }
        if (nodeId == null || nodeId.isEmpty()) {
            throw new IllegalArgumentException("nodeId is mandatory and cannot be empty");
        }
        if (tokenProvider == null) {
            throw new IllegalArgumentException("tokenProvider is mandatory and cannot be null");
        }
        if (serviceName == null || serviceName.isEmpty()) {
            throw new IllegalArgumentException("serviceName is mandatory and cannot be empty");
        }

        // Single-tenant means either no provider at all or a provider that reports itself
        // disabled; both cases take the default below.
        boolean isSingleTenant = tenantContextProvider == null || !tenantContextProvider.isEnabled();
        if (isSingleTenant && (singleTenantTechnicalServerName == null || singleTenantTechnicalServerName.isEmpty())) {
            log.debug("singleTenantTechnicalServerName was not provided for single-tenant mode. Defaulting to '{}'. For single-tenant services on SaaS, please explicitly set this value.", PlatformFederationClientConstants.DEFAULT_TENANT_ID);
            // Written back into the builder so that later getters, and the client built from this
            // builder, see the default rather than null.
            singleTenantTechnicalServerName = PlatformFederationClientConstants.DEFAULT_TENANT_ID;
        }
    }

    public PlatformFederationClientBuilder routerPort(int routerPort) {
        this.routerPort = routerPort;
        return this;
    }

    @Override
    public int getRouterPort() {
        return routerPort;
    }

    public PlatformFederationClientBuilder routerHost(String routerHost) {
        // Null or empty falls back to "localhost", so the host is never null or empty; a blank
        // string such as " " is kept as is.
        this.routerHost = routerHost != null && !routerHost.isEmpty() ? routerHost : "localhost";
        return this;
    }

    @Override
    public String getRouterHost() {
        return routerHost;
    }

    /**
     * Sets the supplier that resolves the service ID for this client.
     * <p>
     * The service ID is a unique identifier for the service and is mandatory.
     * The supplier is invoked when the client is created, so the ID does not need
     * to be known at the time the builder is instantiated.
     * For development or testing, use a static supplier.
     * </p>
     * <p>Example for development:</p>
     * <pre>{@code
     * .serviceIdSupplier(() -> "my-dev-service")
     * }</pre>
     *
     * @param serviceIdSupplier Supplier that returns the service ID
     * @return This builder for method chaining
     */
    public PlatformFederationClientBuilder serviceIdSupplier(Supplier<String> serviceIdSupplier) {
        this.serviceIdSupplier = serviceIdSupplier;
        return this;
    }

    @Override
    public Supplier<String> getServiceIdSupplier() {
        return serviceIdSupplier;
    }

    public PlatformFederationClientBuilder serviceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    public PlatformFederationClientBuilder nodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public long getAuthTokenExpirySecs() {
        return authTokenExpirySecs;
    }

    /**
     * Accepted as given; zero or negative values are not rejected here.
     */
    public PlatformFederationClientBuilder authTokenExpirySecs(long authTokenExpirySecs) {
        this.authTokenExpirySecs = authTokenExpirySecs;
        return this;
    }

    public PlatformFederationClientBuilder tokenProvider(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
        return this;
    }

    @Override
    public TokenProvider getTokenProvider() {
        return tokenProvider;
    }


    public PlatformFederationClientBuilder connectionTimeoutMillis(int connectionTimeoutMillis) {
        this.connectionTimeoutMillis = connectionTimeoutMillis;
        return this;
    }

    @Override
    public int getConnectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }

    public PlatformFederationClientBuilder requestTimeoutMillis(int requestTimeoutMillis) {
        this.requestTimeoutMillis = requestTimeoutMillis;
        return this;
    }

    @Override
    public int getRequestTimeoutMillis() {
        return requestTimeoutMillis;
    }

    public PlatformFederationClientBuilder maxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
        return this;
    }

    @Override
    public int getMaxConnections() {
        return maxConnections;
    }

    public PlatformFederationClientBuilder traceHeaderSupplier(Supplier<String> traceIdSupplier) {
        this.traceIdSupplier = traceIdSupplier;
        return this;
    }

    @Override
    public Supplier<String> getTraceHeaderSupplier() {
        return traceIdSupplier;
    }

    @Override
    public TenantContextProvider getTenantProvider() {
        return tenantContextProvider;
    }

    /**
     * Sets the tenant context provider used for tenant identification.
     * <p>
     * When the provider is enabled, its tenant ID is used for producing events;
     * otherwise the client runs in single-tenant mode.
     * </p>
     *
     * @param tenantProvider The tenant context provider
     * @return This builder for method chaining
     */
    public PlatformFederationClientBuilder tenantProvider(TenantContextProvider tenantProvider) {
        this.tenantContextProvider = tenantProvider;
        return this;
    }

    public PlatformFederationClientBuilder eventingFacade(EventingFacade eventingFacade) {
        this.eventingFacade = eventingFacade;
        return this;
    }

    @Override
    public EventingFacade getEventingFacade() {
        return eventingFacade;
    }

    /**
     * Sets the singleTenantTechnicalServerName used as tenant identifier in single-tenant setups.
     * <p>
     * If not set and no enabled tenant provider is configured, it defaults to
     * {@link PlatformFederationClientConstants#DEFAULT_TENANT_ID} when the client is created.
     * </p>
     *
     * @param singleTenantTechnicalServerName The tenant identifier for single-tenant mode
     * @return This builder for method chaining
     */
    public PlatformFederationClientBuilder singleTenantTechnicalServerName(String singleTenantTechnicalServerName) {
        this.singleTenantTechnicalServerName = singleTenantTechnicalServerName;
        return this;
    }

    @Override
    public String getSingleTenantTechnicalServerName() {
        return singleTenantTechnicalServerName;
    }

    public PlatformFederationClientBuilder userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    // ===================== Circuit Breaker =====================

    /**
     * Enables or disables the circuit breaker.
     * <p>
     * Enabled by default. When no explicit configuration is set, this flag selects
     * between the default and the disabled circuit breaker configuration.
     * </p>
     *
     * @param enabled Whether the circuit breaker should be enabled
     * @return This builder for method chaining
     */
    public PlatformFederationClientBuilder circuitBreakerEnabled(boolean enabled) {
        this.circuitBreakerEnabled = enabled;
        return this;
    }

    @Override
    public boolean isCircuitBreakerEnabled() {
        return circuitBreakerEnabled;
    }

    /**
     * Sets the circuit breaker configuration.
     * <p>
     * Use this to customize circuit breaker behavior.
     * </p>
     *
     * @param config The circuit breaker configuration
     * @return This builder for method chaining
     */
    public PlatformFederationClientBuilder circuitBreakerConfig(CircuitBreakerConfig config) {
        this.circuitBreakerConfig = config;
        return this;
    }

    /**
     * Gets the circuit breaker configuration.
     * <p>
     * If no configuration was explicitly set, returns the default configuration
     * if circuit breaker is enabled, or a disabled configuration otherwise.
     * </p>
     *
     * @return The circuit breaker configuration, or disabled config if not configured
     */
    public CircuitBreakerConfig getCircuitBreakerConfig() {
        // An explicit config wins even when circuitBreakerEnabled(false) was called; the flag only
        // matters when no config has been set.
        if (circuitBreakerConfig != null) {
            return circuitBreakerConfig;
        }
        // Returns a fresh default or disabled config on each call when none was set explicitly.
        return circuitBreakerEnabled ? CircuitBreakerConfig.defaults() : CircuitBreakerConfig.disabled();
    }

    public PlatformFederationClientBuilder entitlementProvider(EntitlementProvider provider) {
        this.entitlementProvider = provider;
        return this;
    }

    @Override
    public EntitlementProvider getEntitlementProvider() {
        return entitlementProvider;
    }

    public PlatformFederationClientBuilder entitlementCacheTtl(Duration ttl) {
        // Zero is rejected along with negative durations and null, so the cache TTL is always
        // strictly positive.
        if (ttl == null || ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("entitlementCacheTtl must be positive");
        }
        this.entitlementCacheTtl = ttl;
        return this;
    }

    @Override
    public Duration getEntitlementCacheTtl() {
        return entitlementCacheTtl;
    }

    public PlatformFederationClientBuilder federationNotEnabledLogInterval(Duration interval) {
        // Same strict-positive rule as the cache TTL; a zero interval would never throttle the
        // log.
        if (interval == null || interval.isNegative() || interval.isZero()) {
            throw new IllegalArgumentException("federationNotEnabledLogInterval must be positive");
        }
        this.federationNotEnabledLogInterval = interval;
        return this;
    }

    @Override
    public Duration getFederationNotEnabledLogInterval() {
        return federationNotEnabledLogInterval;
    }
}
