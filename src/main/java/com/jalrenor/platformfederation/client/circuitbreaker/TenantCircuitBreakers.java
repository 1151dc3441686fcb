package com.jalrenor.platformfederation.client.circuitbreaker;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.event.CircuitBreakerOnStateTransitionEvent;
import io.grpc.Status;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-tenant circuit breaker lookup cache and state registry.
 * Stores all per-tenant state in a cache built by {@link CacheBuilder} keyed by tenant ID,
 * bounded in size and expiring entries after a period without access.
 *
 * <p><strong>Tenant resolution:</strong> In multi-tenant mode, breakers are keyed by the
 * tenant ID from {@link TenantContextProvider}. When no tenant ID is available a default
 * entry is returned; in single-tenant mode its breaker is named after the destination's
 * unique technical server name, giving each destination its own breaker.
 *
 * <p><strong>Lifecycle:</strong> Each tenant gets its own {@link CircuitBreaker} instance
 * sharing a pre-built Resilience4j config template. Entries expire after
 * {@link CircuitBreakerConfig#getTenantBreakerIdleTtl()} of inactivity, keeping
 * memory usage proportional to active tenants.
 *
 * <p><strong>Exclusions:</strong> The CB config excludes CANCELLED and PERMISSION_DENIED
 * errors from failure counting via {@link #isExcluded(Throwable)} — these are client-side
 * signals, not signs that the remote service is unavailable.
 *
 * <p><strong>Encapsulation:</strong> Instances are constructed exclusively via
 * {@link #TenantCircuitBreakers(CircuitBreakerConfig, TenantContextProvider, String)}.
 * Tenant lookups must go through {@link #forTenant(String)}.
 *
 * <p><strong>Threading model for per-call CB access:</strong> The interceptor's
 * {@code CircuitBreakerListener} captures the entry obtained via {@link #forTenant(String)}
 * when the call is permitted, so {@code onSuccess}/{@code onError} are recorded against
 * the same instance that permitted the call, even if the tenant cache evicts and
 * re-creates the CB mid-call due to idle expiry.</p>
 *
 * @see CircuitBreakerInterceptor
 * @see TenantContextProvider
 */
class TenantCircuitBreakers {
    private static final Logger log = LoggerFactory.getLogger(TenantCircuitBreakers.class);

    // Upper bound on the number of distinct tenant keys held by the cache.
    static final int MAX_TENANT_CACHE_SIZE = 10_000;

    private final CircuitBreakerConfig config;
    private final TenantContextProvider tenantProvider;
    private final String singleTenantTechnicalServerName;

    // Shared R4j config — built once, used as template for all per-tenant breakers.
    private final io.github.resilience4j.circuitbreaker.CircuitBreakerConfig resilience4jConfig;

    // Per-tenant state keyed by tenant ID. All state is evicted when an entry expires
    // after TTL of inactivity (via expireAfterAccess).
    private final Cache<String, TenantBreakerEntry> cache;

    // Default entry for cases where no tenant ID is available.
    private final TenantBreakerEntry defaultEntry;

    /**
     * Constructs a new tenant circuit breaker cache.
     *
     * @param config the circuit breaker configuration; when disabled, no breakers are created
     * @param tenantProvider provider for tenant context (multi-tenant mode), or null (single-tenant)
     * @param singleTenantTechnicalServerName this destination's unique technical server name (single-tenant mode), or null
     */
    TenantCircuitBreakers(CircuitBreakerConfig config, TenantContextProvider tenantProvider,
                          String singleTenantTechnicalServerName) {
        this.config = config;
        this.tenantProvider = tenantProvider;
        this.singleTenantTechnicalServerName = singleTenantTechnicalServerName;

        // When disabled, all three fields stay null and forTenant or peekTenant would fail on the
        // null cache, so callers must check isEnabled first.
        if (!config.isEnabled()) {
            this.resilience4jConfig = null;
            this.cache = null;
            this.defaultEntry = null;
            return;
        }

        // The lower-case config is this package's own class; the fully qualified name picks the
        // Resilience4j one.
        this.resilience4jConfig = io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.custom()
                .failureRateThreshold(config.getFailureRateThreshold())
                .slowCallRateThreshold(100)
                .waitDurationInOpenState(config.getWaitDurationInOpenState())
                .permittedNumberOfCallsInHalfOpenState(config.getPermittedNumberOfCallsInHalfOpenState())
                .slidingWindowSize(config.getSlidingWindowSize())
                .slidingWindowType(io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.SlidingWindowType.COUNT_BASED)
                .minimumNumberOfCalls(config.getConsecutiveFailures())
                .automaticTransitionFromOpenToHalfOpenEnabled(true)
                .ignoreException(TenantCircuitBreakers::isExcluded)
                .build();

        // Entries expire after the idle TTL; the size cap guards against very large tenant
        // counts before idle entries are reclaimed.
        this.cache = CacheBuilder.newBuilder()
                .expireAfterAccess(config.getTenantBreakerIdleTtl())
                .maximumSize(MAX_TENANT_CACHE_SIZE)
                .build();

        // Only create default entry up front (for getState/getTenantBreakers).
        boolean hasServerName = singleTenantTechnicalServerName != null && !singleTenantTechnicalServerName.isBlank();
        // Tenant breakers use "pfed-grpc[tenantId]", so a tenant ID equal to the server name gives
        // a breaker with the same name as the default one; they are still separate instances.
        String defaultBreakerName = hasServerName ? "pfed-grpc[" + singleTenantTechnicalServerName + "]" : "pfed-grpc";
        this.defaultEntry = createEntry(defaultBreakerName);
    }

    /**
     * Returns the breaker entry for the given tenant ID, creating one if absent.
     */
    TenantBreakerEntry forTenant(String tenantId) {
        // A blank or null ID goes to the default entry and never into the cache, so blank keys
        // never take cache slots.
        if (tenantId == null || tenantId.isBlank()) {
            return defaultEntry;
        }
        try {
            // Guava runs the loader at most once per key while other threads wait, so concurrent
            // first calls for a tenant share one breaker.
            return cache.get(tenantId, () -> {
                String breakerName = "pfed-grpc[" + tenantId + "]";
                return createEntry(breakerName);
            });
        } catch (UncheckedExecutionException | ExecutionException e) {
            // Surface the real cause instead of silently masking it via ExecutionException.
            throw new RuntimeException("Failed to create circuit breaker for tenant: " + tenantId, e);
        }
    }

    /**
     * Resolves the tenant ID from the tenant context, or empty string if none is available.
     */
    String resolveTenantId() {
        if (tenantProvider != null && tenantProvider.isEnabled()) {
            String t = tenantProvider.getTenantId();
            if (t != null && !t.isBlank()) {
                return t;
            }
        }
        // An empty string rather than null is returned, and forTenant and peekTenant both map it
        // to the default entry.
        return "";
    }

    /**
     * Returns the default breaker entry, used for tests and monitoring where no
     * specific tenant context is available. May be {@code null} when circuit breaking
     * is disabled.
     */
    TenantBreakerEntry defaultEntry() {
        return defaultEntry;
    }

    /**
     * Peeks at the breaker entry for a tenant without creating one. Used by
     * {@link CircuitBreakerInterceptor#getState()} and tests to observe per-tenant
     * state without mutating the cache.
     *
     * @param tenantId the tenant ID to look up
     * @return the existing breaker entry or null if there is none, or the default entry
     *         when the tenant key is blank
     */
    TenantBreakerEntry peekTenant(String tenantId) {
        if (tenantId == null || tenantId.isBlank()) {
            return defaultEntry;
        }
        // getIfPresent counts as an access under expireAfterAccess, so polling state keeps a
        // tenant entry alive.
        return cache.getIfPresent(tenantId);
    }

    /** Creates a configured {@link TenantBreakerEntry} for the given breaker name. */
    private TenantBreakerEntry createEntry(String breakerName) {
        CircuitBreaker cb = CircuitBreaker.of(breakerName, resilience4jConfig);
        // The entry is built before the listener is registered because the listener reads and
        // clears this entry's lastUpstreamError.
        var entry = new TenantBreakerEntry(cb, config.getErrorLogInterval());
        cb.getEventPublisher()
                .onStateTransition((CircuitBreakerOnStateTransitionEvent event) -> {
                    var state = event.getStateTransition();
                    var toState = state.getToState();
                    if (toState == CircuitBreaker.State.OPEN) {
                        // At the OPEN transition, the listener has already stored the failing
                        // call's error before calling onError, so the trip cause is usually the
                        // call that tripped it.
                        String tripCause = entry.lastUpstreamError.get();
                        log.info("Circuit breaker {}: {} -> {}; tripped by: {}",
                                event.getCircuitBreakerName(),
                                state.getFromState(), toState,
                                tripCause);
                    } else {
                        log.info("Circuit breaker {}: {} -> {}",
                                event.getCircuitBreakerName(),
                                state.getFromState(), toState);
                        if (toState == CircuitBreaker.State.CLOSED) {
                            // The error is cleared only on CLOSED. HALF_OPEN keeps it, so a
                            // re-trip from HALF_OPEN still reports a cause.
                            entry.lastUpstreamError.set(null);
                        }
                    }
                });
        return entry;
    }

    /**
     * Determines whether an error should be excluded from circuit breaker failure counting.
     * CANCELLED (client-initiated) and PERMISSION_DENIED are not signs that the
     * remote service is unavailable.
     */
    static boolean isExcluded(Throwable t) {
        // Status.fromThrowable searches the cause chain for a gRPC status and falls back to
        // UNKNOWN, so non-gRPC exceptions still count as failures.
        Status.Code code = Status.fromThrowable(t).getCode();
        return code == Status.Code.CANCELLED
                || code == Status.Code.PERMISSION_DENIED;
    }

    /**
     * Per-tenant state holder. Groups a circuit breaker instance with its progressive
     * logger and last upstream error.
     *
     * @see CircuitBreakerInterceptor
     */
    static final class TenantBreakerEntry {
        final CircuitBreaker breaker;
        final ProgressiveLogger progressiveLogger;
        /** Description of the most recent non-excluded upstream gRPC error that hit this tenant's breaker; cleared once the state returns CLOSED. */
        final AtomicReference<String> lastUpstreamError = new AtomicReference<>();

        TenantBreakerEntry(CircuitBreaker breaker, Duration errorLogInterval) {
            this.breaker = breaker;
            // Each entry has its own logger, so rejection counts and ERROR throttling are per
            // tenant and disappear when the entry is evicted.
            this.progressiveLogger = new ProgressiveLogger(errorLogInterval);
        }
    }
}
