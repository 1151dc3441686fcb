/*
 * Builds a federation client from a builder's settings and sends each public call to a helper made
 * in the constructor, except the full-sync service, which is made on first use. The constructor
 * makes a token holder and gRPC client, then either takes the caller's eventing facade or builds a
 * JFBus-backed one with its own token holder and HTTP client. It then builds the system client,
 * the publisher, the consume service and the isSource/isTarget caller. Consume calls prefix the
 * entity type with the service name, and multi-tenant consume first checks server features and the
 * client tenant. close() shuts down the held resources one at a time.
 */
package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerConfig;
import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntitiesBatch;
import com.jalrenor.platformfederation.client.consume.ConsumeService;
import com.jalrenor.platformfederation.client.consume.TopicBuilder;
import com.jalrenor.platformfederation.client.entitlement.EntitlementProvider;
import com.jalrenor.platformfederation.client.exception.PlatformFederationClientException;
import com.jalrenor.platformfederation.client.fullsync.FullSyncService;
import com.jalrenor.platformfederation.client.grpc.FeatureDiscoveryService;
import com.jalrenor.platformfederation.client.grpc.GrpcClient;
import com.jalrenor.platformfederation.client.grpc.entitlement.EntitlementGate;
import com.jalrenor.platformfederation.client.grpc.entitlement.IsSourceTargetCaller;
import com.jalrenor.platformfederation.client.grpc.entitlement.LogSampler;
import com.jalrenor.platformfederation.client.http.HttpClientFactory;
import com.jalrenor.platformfederation.client.options.ConsumeOptions;
import com.jalrenor.platformfederation.client.options.FullSyncOptions;
import com.jalrenor.platformfederation.client.options.ReadinessOptions;
import com.jalrenor.platformfederation.client.system.SystemClient;
import com.jalrenor.platformfederation.client.token.TokenHolder;
import com.jalrenor.platformfederation.client.version.PlatformFederationVersion;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.PublishOptions;
import org.jalrenor.eventing.facade.impl.jfbus.JfbusEventingFacade;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;
import org.jalrenor.eventing.messagebus.MessageBusPublisher;
import org.jalrenor.platform.federation.proto.generated.IsSourceRequest;
import org.jalrenor.platform.federation.proto.generated.IsSourceServiceGrpc;
import org.jalrenor.platform.federation.proto.generated.IsTargetRequest;
import org.jalrenor.platform.federation.proto.generated.IsTargetServiceGrpc;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClient;

@Slf4j
public class PlatformFederationClientImpl implements PlatformFederationClient {
    private final GrpcClient grpcClient;
    private final TokenHolder tokenHolder;
    /**
     * Set only when the default JFBus facade is built, scoped to the event-stream permission; it
     * stays null when the builder supplies a facade.
     */
    private final TokenHolder jfbusTokenHolder;
    private final PlatformFederationClientBuilder builderContext;
    private final EventingFacade eventingFacade;
    private final ConsumeService consumeService;
    private final SystemClient systemClient;
    private final MessageBusPublisher messageBusPublisher;
    private final IsSourceTargetCaller isSourceTargetCaller;
    /**
     * Volatile because getOrCreateFullSyncService reads it outside the lock before the
     * synchronized re-check, and close() reads it without locking.
     */
    private volatile FullSyncService fullSyncService;
    /** The JFBus HTTP client made for the default facade; null with a caller-supplied facade. */
    private CloseableHttpClient jfbusHttpClient;


    /**
     * Package-private; reached through PlatformFederationClientBuilderImpl.create(), which
     * validates first. This class reads the builder through its interface, so changes made to the
     * builder after construction are seen wherever a getter is called later, for example the
     * publisher's tenant supplier.
     */
    PlatformFederationClientImpl(PlatformFederationClientBuilder builder) {
        this.builderContext = builder;
        // The same token holder goes to the gRPC client in both facade branches below.
        this.tokenHolder = new TokenHolder(builder);

        // Resolve circuit breaker config from the builder
        CircuitBreakerConfig cbConfig = getCircuitBreakerConfig(builder);

        // Initialize eventing facade - use provided one or create default JFBus
        EventingFacade providedFacade = builder.getEventingFacade();
        // Both branches build the GrpcClient the same way; they differ only in where the eventing
        // facade comes from and whether a JFBus token holder exists.
        if (providedFacade != null) {
            // Use the provided eventing facade
            this.jfbusTokenHolder = null;
            this.eventingFacade = providedFacade;
            this.grpcClient = new GrpcClient(builder, tokenHolder, cbConfig);
        } else {
            // Create internal token holder for JFBus authentication
            this.jfbusTokenHolder = new TokenHolder(
                    builder,
                    builder.getServiceIdSupplier(),
                    List.of("internal:event-stream:x"),
                    List.of("*@*")
            );
            this.grpcClient = new GrpcClient(builder, tokenHolder, cbConfig);

            // Create JFBus client and eventing facade (JFBus is not circuit-breaker protected)
            RestClient restClient = createRestClient(builder, jfbusTokenHolder);
            // createRestClient, called just above, also stores jfbusHttpClient as a side effect,
            // which is how close() can later release it.
            JfbusBrokerClient brokerClient = new JfbusBrokerRestClient(restClient);
            // The facade's callerUserAgent is the service name, while the X-JFEVT-CLIENT header
            // set in createRestClient uses the builder's userAgent; the two can differ.
            this.eventingFacade = JfbusEventingFacade.builder()
                    .brokerClient(brokerClient)
                    .tenantContextProvider(builder.getTenantProvider())
                    .callerUserAgent(builder.getServiceName())
                    .build();
        }

        // Initialize HTTP clients (circuit breaker protected where appropriate)
        this.systemClient = new SystemClient(builder, cbConfig);

        // Initialize MessageBusPublisher for producing events
        MessageBusPublisher.Builder mbBuilder = MessageBusPublisher.builder()
                .facade(eventingFacade)
                .serviceName(builder.getServiceName());
        // Tenant resolution for produce path: tenantProvider, then singleTenantTechnicalServerName as fallback
        TenantContextProvider tp = builder.getTenantProvider();
        // isEnabled() is checked once here, but the method references are evaluated on each
        // publish, so the tenant ID and the single-tenant name are read at publish time rather
        // than now.
        if (tp != null && tp.isEnabled()) {
            mbBuilder.tenantIdSupplier(tp::getTenantId);
        } else if (StringUtils.isNotBlank(builder.getSingleTenantTechnicalServerName())) {
            // isNotBlank is stricter than the isEmpty check in builder validation, so a name of
            // only spaces passes validation but sets no supplier here.
            mbBuilder.tenantIdSupplier(builder::getSingleTenantTechnicalServerName);
        }
        this.messageBusPublisher = mbBuilder.build();

        // Unlike the publisher, the consume service receives the single-tenant name as a string
        // read now, so a later change on the builder does not reach it.
        this.consumeService = new ConsumeService(eventingFacade, builder.getTenantProvider(), builder.getSingleTenantTechnicalServerName());

        EntitlementProvider entitlementProvider = builder.getEntitlementProvider();
        // No entitlement provider means a null gate is handed to the caller; the TTL is only read
        // when a gate is built.
        EntitlementGate entitlementGate = entitlementProvider == null
                ? null
                : new EntitlementGate(entitlementProvider, builder.getEntitlementCacheTtl());
        // The sampler gets the builder's interval, 15 minutes unless changed, and is shared by
        // isSource and isTarget through the caller below.
        LogSampler federationNotEnabledLogSampler = new LogSampler(builder.getFederationNotEnabledLogInterval());
        this.isSourceTargetCaller = new IsSourceTargetCaller(
                entitlementGate,
                federationNotEnabledLogSampler,
                builder.getTenantProvider(),
                builder.getSingleTenantTechnicalServerName()
        );

        log.info("Platform Federation Client initialized (eventing facade: {}, circuit breaker: {})",
                providedFacade != null ? "custom" : "default JFBus",
                cbConfig.isEnabled() ? "enabled" : "disabled");
    }

    /**
     * Gets the circuit breaker configuration from the builder.
     * Uses the builder implementation's configuration when available.
     */
    private CircuitBreakerConfig getCircuitBreakerConfig(PlatformFederationClientBuilder builder) {
        // Only the builder implementation can return an explicitly set config; any other builder
        // type falls back to defaults() or disabled() based only on its enabled flag.
        if (builder instanceof PlatformFederationClientBuilderImpl impl) {
            return impl.getCircuitBreakerConfig();
        }
        // Fallback using interface methods for other builder implementations
        return builder.isCircuitBreakerEnabled()
                ? CircuitBreakerConfig.defaults()
                : CircuitBreakerConfig.disabled();
    }

    /**
     * Creates a RestClient configured for JFBus with authentication and user agent headers.
     * The JFBus client is not circuit-breaker protected.
     */
    private RestClient createRestClient(PlatformFederationClientBuilder builder, TokenHolder jfbusTokenHolder) {
        // Create HTTP client using the shared factory (JFBus not circuit-breaker protected)
        CloseableHttpClient httpClient = HttpClientFactory.createJfbusClient(builder, jfbusTokenHolder);
        // Only reached on the default-facade path, so jfbusHttpClient stays null with a
        // caller-supplied facade and close() skips it.
        this.jfbusHttpClient = httpClient;

        // Build user agent string for JFBus client
        String userAgent = buildUserAgentForJfbus(builder.getUserAgent());

        // Only the client-identification header is added here; the JFBus token holder was given to
        // the HTTP client factory above.
        return RestClient.builder()
                .requestFactory(new HttpComponentsClientHttpRequestFactory(httpClient))
                .defaultHeader("X-JFEVT-CLIENT", userAgent)
                .build();
    }

    /**
     * Builds the User-Agent string to be used for JFBus client requests.
     * <p>
     * The User-Agent follows the format: "{callerUserAgent} Platform Federation Java Client/{version}"
     * If callerUserAgent is blank, only the client part is included.
     *
     * @param callerUserAgent the User-Agent identifying the calling service (optional)
     * @return the formatted User-Agent string
     */
    private String buildUserAgentForJfbus(String callerUserAgent) {
        PlatformFederationVersion version = PlatformFederationVersion.current();
        String pfedClient = String.format("Platform Federation Java Client/%s", version.getVersion());

        // For example, "orders-svc" with version V gives "orders-svc Platform Federation Java
        // Client/V"; null, empty or whitespace gives "Platform Federation Java Client/V" alone.
        if (StringUtils.isNotBlank(callerUserAgent)) {
            return callerUserAgent + " " + pfedClient;
        }
        return pfedClient;
    }

    public <T> ConsumeResult<T> consumeEntityEvents(Class<T> entityClass, String entityType, Consumer<EntityMessage<T>> handler, ConsumeOptions... options) {
        log.info("Starting consumption for entityType={}, entityClass={}",
                entityType, entityClass.getName());

        // Runs before any consume setup; a missing entitlement only logs, so the returned result
        // never reflects it.
        warnIfNotEntitled();

        // The varargs are merged into one options object; with none passed, the merge decides the
        // defaults.
        ConsumeOptions consumeOptions = ConsumeOptions.merge(options);
        // The same prefixing is used in stopConsumer, so the key a consumer is started under
        // matches the one it is stopped by.
        String fullNameEntityTypeForConsumption = TopicBuilder.buildFullEntityType(builderContext.getServiceName(), entityType);
        return consumeService.consumeEntityEvents(entityClass, fullNameEntityTypeForConsumption, consumeOptions, handler);
    }

    public <T> ConsumeResult<T> consumeEntityEventsMT(Class<T> entityClass, String entityType, Consumer<EntityMessage<T>> handler, ConsumeOptions... options) {
        log.info("Starting multi-tenant consumption for entityType={}, entityClass={}",
                entityType, entityClass.getName());

        // Unlike warnIfNotEntitled, no null check is made on the feature service here.
        FeatureDiscoveryService fds = grpcClient.getFeatureDiscoveryService();
        // Server support is checked before the client tenant; either check throws before any
        // consumer is started.
        String metaTenantId = validateMultiTenantSupport(fds);
        validateClientMultiTenantConfig(metaTenantId);

        ConsumeOptions consumeOptions = ConsumeOptions.merge(options);
        String fullNameEntityTypeForConsumption = TopicBuilder.buildFullEntityType(builderContext.getServiceName(), entityType);

        log.info("Multi-tenant consume validated. metaTenantId={}, entityType={}",
                metaTenantId, fullNameEntityTypeForConsumption);

        return consumeService.consumeEntityEventsMT(entityClass, fullNameEntityTypeForConsumption, consumeOptions, handler, metaTenantId);
    }

    /**
     * Warns (does not block) if the tenant is not entitled; consumption starts either way.
     */
    private void warnIfNotEntitled() {
        FeatureDiscoveryService fds = grpcClient.getFeatureDiscoveryService();
        // A null feature service skips the warning, so consumption then starts without any
        // entitlement log.
        if (fds != null && !fds.isEntitled()) {
            log.warn("Platform Federation is not entitled for this tenant; consumption will start but entity events may not be delivered until entitlement is granted");
        }
    }

    /**
     * Validates that the server supports multi-tenant consume.
     */
    private String validateMultiTenantSupport(FeatureDiscoveryService fds) {
        if (!fds.supportsMultiTenantConsume()) {
            throw new PlatformFederationClientException(
                    "Server does not support multi-tenant consume (meta_tenant feature not enabled)");
        }

        String metaTenantId = fds.getMetaTenantId();
        // A server that reports multi-tenant support but an empty or null meta-tenant is rejected
        // rather than consuming under no tenant.
        if (metaTenantId == null || metaTenantId.isEmpty()) {
            throw new PlatformFederationClientException(
                    "Server has multi-tenant consume enabled but metaTenantId is not configured");
        }

        return metaTenantId;
    }

    /**
     * Validates that the client's tenant context matches the server's metaTenantId.
     */
    private void validateClientMultiTenantConfig(String metaTenantId) {
        TenantContextProvider tenantProvider = builderContext.getTenantProvider();

        if (tenantProvider == null || !tenantProvider.isEnabled()) {
            throw new PlatformFederationClientException(
                    "Multi-tenant consume requires TenantContextProvider to be enabled");
        }

        // For MT consume, the client should be authenticated with the meta tenant
        String clientTenantId = tenantProvider.getTenantId();
        // metaTenantId is known non-empty here, so calling equals on it means a null client tenant
        // ID fails with the mismatch message instead of a NullPointerException.
        if (!metaTenantId.equals(clientTenantId)) {
            throw new PlatformFederationClientException(
                    String.format("TenantContextProvider tenantId '%s' does not match server metaTenantId '%s'. " +
                            "For multi-tenant consume, the client must be authenticated with the meta tenant.",
                            clientTenantId, metaTenantId));
        }
    }

    public void stopConsumer(String entityType) {
        log.info("Stopping consumer for entityType={}", entityType);
        consumeService.stopConsumer(TopicBuilder.buildFullEntityType(builderContext.getServiceName(), entityType));
    }

    public <T> void registerFullSyncHandler(
            String entityType,
            Supplier<Stream<SyncEntitiesBatch<T>>> handler,
            FullSyncOptions... options
    ) {
        log.info("Registering full sync handler for entityType={}", entityType);
        // Only the first options object is used; any further ones are ignored, and none or a null
        // array gives the defaults.
        FullSyncOptions fullSyncOptions = (options != null && options.length > 0)
                ? options[0]
                : FullSyncOptions.defaults();

        // Fully qualified type: "{service}.{entityType}"
        String fullNameEntityType = String.format("%s.%s", builderContext.getServiceName(), entityType);
        // For service "orders" and type "invoice" the handler is registered under
        // "orders.invoice"; registering creates the full-sync service if this is the first call.
        getOrCreateFullSyncService().registerFullSyncHandler(fullNameEntityType, handler, fullSyncOptions);
    }

    private FullSyncService getOrCreateFullSyncService() {
        // Reading the field once into a local avoids a second volatile read on the common path
        // where the service already exists.
        FullSyncService local = this.fullSyncService;
        if (local != null) {
            return local;
        }
        synchronized (this) {
            // The re-check inside the lock keeps two threads registering at the same time from
            // each creating a FullSyncService.
            if (this.fullSyncService == null) {
                // Tenant provider and single-tenant name are read from the builder at first
                // registration, not at client construction.
                this.fullSyncService = new FullSyncService(eventingFacade, builderContext.getTenantProvider(), builderContext.getSingleTenantTechnicalServerName());
                log.info("Created FullSyncService");
            }
            return this.fullSyncService;
        }
    }

    public <T> void produce(List<org.jalrenor.eventing.messagebus.EntityMessage<T>> messages, String entityType) throws Exception {
        // A null PublishOptions is passed through as is; the publisher decides what null means.
        produce(messages, entityType, null);
    }

    public <T> void produce(List<org.jalrenor.eventing.messagebus.EntityMessage<T>> messages, String entityType, PublishOptions publishOptions) throws Exception {
        // A null or empty list returns quietly, without publishing or throwing.
        if (messages == null || messages.isEmpty()) {
            log.debug("No messages to produce for entityType={}", entityType);
            return;
        }

        log.info("Producing {} messages for entityType={}", messages.size(), entityType);

        // entityType is passed as given; no service-name prefix is added on this path, unlike the
        // consume paths.
        messageBusPublisher.publish(messages, publishOptions, entityType);

        log.debug("Successfully produced {} messages for entityType={}", messages.size(), entityType);
    }

    public boolean isSource(String entityType) {
        // The stub is built inside the lambda, so it is only created if and when the caller runs
        // the lambda; the operation name and entity type are passed alongside for the caller's own
        // use.
        return isSourceTargetCaller.invoke("isSource", entityType, () -> {
            IsSourceServiceGrpc.IsSourceServiceBlockingStub stub =
                    grpcClient.createStub(IsSourceServiceGrpc::newBlockingStub);
            return stub.isSource(
                    IsSourceRequest.newBuilder().setEntityType(entityType).build()
            ).getIsSource();
        });
    }

    public boolean isTarget(String entityType) {
        // Same shape as isSource, with only the gRPC service and request type changed.
        return isSourceTargetCaller.invoke("isTarget", entityType, () -> {
            IsTargetServiceGrpc.IsTargetServiceBlockingStub stub =
                    grpcClient.createStub(IsTargetServiceGrpc::newBlockingStub);
            return stub.isTarget(
                    IsTargetRequest.newBuilder().setEntityType(entityType).build()
            ).getIsTarget();
        });
    }

    public boolean isReady(ReadinessOptions... options) {
        log.debug("Checking Platform Federation readiness");
        // Only the first readiness option is used; extras are ignored and none or a null array
        // gives the defaults.
        ReadinessOptions readinessOptions = (options != null && options.length > 0)
                ? options[0]
                : ReadinessOptions.defaults();
        return systemClient.isReady(readinessOptions);
    }

    /**
     * Each close step is wrapped separately, so one failure is logged and the remaining resources
     * are still closed. fullSyncService may never have been created, which is why it can be null
     * here. The eventing facade and the publisher are not closed here; the JFBus HTTP client made
     * for the default facade is, after the consumers have stopped.
     */
    public void close() {
        log.info("Closing Platform Federation Client");
        // Close services in reverse order of creation
        try {
            if (fullSyncService != null) {
                // fullSyncService is read here without the lock used for lazy creation.
                fullSyncService.close();
            }
        } catch (Exception e) {
            log.error("Error closing full sync service", e);
        }

        try {
            if (consumeService != null) {
                // Consumers are stopped before the JFBus HTTP client below is closed, so they do
                // not lose their transport while still running.
                consumeService.close();
            }
        } catch (Exception e) {
            log.error("Error closing consume service", e);
        }

        try {
            if (systemClient != null) {
                systemClient.close();
            }
        } catch (Exception e) {
            log.error("Error closing system client", e);
        }

        try {
            // Null whenever the caller supplied its own facade, since the client was only made on
            // the default path.
            if (jfbusHttpClient != null) {
                jfbusHttpClient.close();
            }
        } catch (Exception e) {
            log.error("Error closing JFBus HTTP client", e);
        }

        try {
            // The gRPC client is closed last, after every HTTP-based resource.
            if (grpcClient != null) {
                grpcClient.close();
            }
        } catch (Exception e) {
            log.error("Error closing gRPC client", e);
        }

        log.info("Platform Federation Client closed");
    }
}
