package com.jalrenor.platformfederation.client.consume;

import com.jalrenor.platformfederation.client.ConsumeResult;
import com.jalrenor.platformfederation.client.PlatformFederationClientConstants;
import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;
import com.jalrenor.platformfederation.client.options.ConsumeOptions;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.facade.EventingFacade;

/**
 * Internal service managing multiple consumer instances per tenant and entity type.
 */
@Slf4j
public class ConsumeService implements Closeable {

    private final EventingFacade eventingFacade;
    private final TenantContextProvider tenantContextProvider;
    private final String singleTenantTechnicalServerName;

    // Active consumers: key = tenantId:entityType, entityType, or MT:entityType
    private final Map<String, ConsumeResultImpl<?>> activeConsumers = new ConcurrentHashMap<>();

    public ConsumeService(EventingFacade eventingFacade, TenantContextProvider tenantContextProvider, String singleTenantTechnicalServerName) {
        this.eventingFacade = eventingFacade;
        this.tenantContextProvider = tenantContextProvider;
        this.singleTenantTechnicalServerName = singleTenantTechnicalServerName;
    }

    /**
     * Creates or returns existing consumer for entity type.
     *
     * @param entityClass Entity class
     * @param entityType Entity type (full qualified, e.g., "artifactory.docker")
     * @param options Consume options
     * @param handler Entity message handler
     * @param <T> Entity type
     * @return ConsumeResult for lifecycle control
     */
    @SuppressWarnings("unchecked")
    public <T> ConsumeResult<T> consumeEntityEvents(
            Class<T> entityClass,
            String entityType,
            ConsumeOptions options,
            Consumer<EntityMessage<T>> handler) {

        // Use provided options, or defaults
        ConsumeOptions consumeOptions = (options != null) ? options : ConsumeOptions.defaults();

        // Key is tenant:entityType, or just entityType when no tenant resolves
        String key = buildKey(entityType);

        // computeIfAbsent runs the factory at most once per key, so a second call for the same key
        // returns the first consumer, with its original class, options and handler; the new
        // handler is ignored and the unchecked cast then trusts the caller to pass the same T.
        return (ConsumeResult<T>) activeConsumers.computeIfAbsent(key, k -> {
            log.info("Creating new ConsumeResult for entityType={}, entityClass={}",
                    entityType, entityClass.getName());

            // The tenant is resolved again here, separate from buildKey, so the consumer's tenant
            // matches the key only if the tenant context does not change between the two calls.
            String effectiveTenantId = resolveEffectiveTenantId();
            ConsumeResultImpl<T> consumeResult = new ConsumeResultImpl<>(
                    eventingFacade,
                    entityType,
                    effectiveTenantId,
                    consumeOptions,
                    entityClass,
                    false // single-tenant consumer
            );

            consumeResult.onEntity(handler);
            return consumeResult;
        });
    }

    /**
     * Creates or returns existing MULTI-TENANT consumer for entity type.
     * One consumer per entity type, shared across tenants.
     */
    @SuppressWarnings("unchecked")
    public <T> ConsumeResult<T> consumeEntityEventsMT(
            Class<T> entityClass,
            String entityType,
            ConsumeOptions options,
            Consumer<EntityMessage<T>> handler,
            String metaTenantId) {

        // Use provided options, or defaults
        ConsumeOptions consumeOptions = (options != null) ? options : ConsumeOptions.defaults();

        // Use entityType as key for MT consumers (one consumer per entity type)
        String key = "MT:" + entityType;

        // MT consumers are keyed only by entity type, so the first caller's metaTenantId, options
        // and handler win for all later callers of that type.
        return (ConsumeResult<T>) activeConsumers.computeIfAbsent(key, k -> {
            log.info("Creating multi-tenant ConsumeResult for entityType={}, entityClass={}, metaTenantId={}",
                    entityType, entityClass.getName(), metaTenantId);

            ConsumeResultImpl<T> consumeResult = new ConsumeResultImpl<>(
                    eventingFacade,
                    entityType,
                    metaTenantId, // meta tenant; per-message tenant is taken from the message
                    consumeOptions,
                    entityClass,
                    true // multi-tenant consumer
            );

            consumeResult.onEntity(handler);
            return consumeResult;
        });
    }

    /**
     * Stops a specific consumer.
     */
    public void stopConsumer(String entityType) {
        // The key is built from the current tenant context, so this finds only single-tenant
        // consumers created under the same tenant; "MT:" consumers are never removed here.
        String key = buildKey(entityType);
        // The entry is removed before close, so a concurrent consumeEntityEvents for the same key
        // may create a fresh consumer while the old one is still closing.
        ConsumeResultImpl<?> result = activeConsumers.remove(key);
        if (result != null) {
            log.info("Stopping consumer for entityType={}", entityType);
            result.close();
        } else {
            log.warn("No active consumer found for entityType={}", entityType);
        }
    }

    /**
     * Closes all consumers.
     */
    @Override
    public void close() {
        log.info("Closing ConsumeService - stopping {} active consumers", activeConsumers.size());
        // Each close is isolated in its own try so one failing consumer does not stop the others
        // from being closed.
        for (Map.Entry<String, ConsumeResultImpl<?>> entry : activeConsumers.entrySet()) {
            try {
                log.debug("Stopping consumer for key={}", entry.getKey());
                entry.getValue().close();
            } catch (Exception e) {
                log.error("Error stopping consumer for key={}", entry.getKey(), e);
            }
        }
        // Clearing after the loop also drops any consumer added during iteration without closing
        // it.
        activeConsumers.clear();
        log.info("ConsumeService closed");
    }

    /**
     * Resolves the effective tenant ID based on the current mode.
     * In multi-tenant mode: tries to get from tenant context provider
     * In single-tenant mode: uses the configured technical server name
     */
    private String resolveEffectiveTenantId() {
        // Try multi-tenant context first
        if (tenantContextProvider != null && tenantContextProvider.isEnabled()) {
            // When tenant context is enabled, its value is used even if null or empty; buildKey
            // then falls back to the bare entity type.
            return tenantContextProvider.getTenantId();
        }
        
        // Fall back to single-tenant configuration
        if (singleTenantTechnicalServerName != null) {
            return singleTenantTechnicalServerName;
        }
        
        // Last resort
        return PlatformFederationClientConstants.DEFAULT_TENANT_ID;
    }

    /**
     * Builds consumer key based on whether tenant is available.
     */
    private String buildKey(String entityType) {
        // With the DEFAULT_TENANT_ID fallback, the result is non-empty unless the provider or
        // the configured name yields an empty string, so the bare entityType key is reached only
        // then.
        String effectiveTenantId = resolveEffectiveTenantId();
        if (effectiveTenantId != null && !effectiveTenantId.isEmpty()) {
            return effectiveTenantId + ":" + entityType;
        }
        // Without a tenant ID, just use entityType
        return entityType;
    }
}
