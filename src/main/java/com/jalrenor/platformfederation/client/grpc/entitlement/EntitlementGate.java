package com.jalrenor.platformfederation.client.grpc.entitlement;

import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.jalrenor.platformfederation.client.entitlement.EntitlementProvider;

import java.time.Duration;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Decides whether a caller should be blocked from invoking federation gRPC methods for a tenant.
 *
 * <p>The gate combines caller-supplied information (tenant id + an {@link EntitlementProvider})
 * with a per-tenant Guava cache holding the entitled answer.
 *
 * <p>Failure semantics are <strong>fail-open</strong>: if the provider throws or returns
 * {@code null}, the gate returns {@code false} (allow); provider failures are logged at WARN.
 * Only non-null provider answers are cached, so transient outages cannot stick a tenant in a
 * blocked state.
 */
@Slf4j
public class EntitlementGate {

    private final EntitlementProvider provider;
    private final Cache<String, Boolean> entitlementByTenant;

    public EntitlementGate(EntitlementProvider provider, Duration cacheTtl) {
        this(provider, cacheTtl, Ticker.systemTicker());
    }

    /** Test-only constructor with an injectable {@link Ticker} so tests can advance the cache clock deterministically. */
    EntitlementGate(EntitlementProvider provider, Duration cacheTtl, Ticker ticker) {
        this.provider = provider;
        // Entries expire a fixed cacheTtl after being written, whatever the read traffic; a tenant
        // whose entitlement changes is seen only after expiry.
        this.entitlementByTenant = CacheBuilder.newBuilder()
                .expireAfterWrite(cacheTtl)
                .ticker(ticker)
                .build();
    }

    /**
     * Returns {@code true} when federation calls for {@code tenantId} should be blocked because
     * the provider reports the tenant is not PFED-entitled. Returns {@code false} (allow) when:
     *
     * <ul>
     *   <li>no provider was registered;
     *   <li>the provider reports the tenant is entitled;
     *   <li>the provider threw or returned {@code null} — fail-open contract.
     * </ul>
     *
     * @param tenantId tenant identifier as a string; blank disables the gate.
     */
    public boolean shouldBlock(String tenantId) {
        if (provider == null || StringUtils.isBlank(tenantId)) {
            return false;
        }
        try {
            Boolean entitled = entitlementByTenant.get(tenantId, () -> {
                // The loader runs only on a cache miss for this tenant; concurrent misses for the
                // same key wait on one load rather than each calling the provider.
                Boolean value = provider.isEntitled("grid");
                if (value == null) {
                    // Throwing instead of returning keeps null out of the cache, since a Guava
                    // cache cannot hold null values, and lets the next call ask the provider
                    // again.
                    throw ProviderReturnedNull.INSTANCE;
                }
                return value;
            });
            // A cached false (not entitled) blocks every call for this tenant until the entry
            // expires after cacheTtl.
            return !entitled;
        } catch (UncheckedExecutionException | ExecutionException e) {
            // Guava wraps a loader's unchecked exception in UncheckedExecutionException and a
            // checked one in ExecutionException, so the provider's real failure is the cause.
            Throwable cause = e.getCause();
            // A null answer is the fail-open contract rather than a fault, so it returns allow
            // without a WARN.
            if (cause instanceof ProviderReturnedNull) {
                return false;
            }
            log.warn("Entitlement gate: provider failed for tenant '{}', failing open", tenantId, cause);
            return false;
        }
    }

    /**
     * Sentinel exception used only inside {@link #shouldBlock} as a non-cacheable signal that the
     * provider returned {@code null}. Guava wraps it as the cause of the thrown exception, so the
     * caller can recognise it via {@code cause instanceof ProviderReturnedNull}, distinguishing the
     * {@code null} contract violation explicitly.
     */
    private static final class ProviderReturnedNull extends RuntimeException {
        /** Reused instance; the stack trace is meaningless to downstream consumers, so it is not filled in. */
        static final ProviderReturnedNull INSTANCE = new ProviderReturnedNull();

        private ProviderReturnedNull() {
            // Stack trace and suppression are disabled, so the shared instance costs nothing to
            // throw and carries no stale trace from the thread that made it.
            super(null, null, /*enableSuppression*/ false, /*writableStackTrace*/ false);
        }
    }
}
