package com.jalrenor.platformfederation.client.circuitbreaker;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.concurrent.TimeUnit;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC client interceptor that applies circuit breaking to federation calls,
 * keyed per tenant.
 *
 * <p>When circuit breaking is enabled, each tenant gets its own independent
 * Resilience4j {@link CircuitBreaker} instance. The tenant ID is taken from the tenant
 * context (via {@link TenantContextProvider}); when none is available, a default breaker
 * is used, named after the single-tenant technical server name if one is set, otherwise
 * "pfed-grpc". Circuit breaker instances are stored in per-tenant state records
 * ({@link TenantCircuitBreakers.TenantBreakerEntry}) managed by {@link TenantCircuitBreakers}.</p>
 *
 * <p>Per-tenant breakers isolate failures: one tenant's gRPC endpoint failing does not
 * block calls to other tenants. Expired entries are evicted after a configurable idle TTL
 * to prevent unbounded memory growth in multi-tenant environments.</p>
 *
 * <p>Each per-tenant entry also holds a {@link ProgressiveLogger}
 * that tracks rejection counts using powers-of-two progressive reduction: the first
 * rejection is logged at WARN, then only at rejection counts that are powers of two
 * (2, 4, 8, ...) where the log level is INFO, with intermediate counts logged at
 * DEBUG. The logger resets when a call succeeds. Upstream gRPC errors are logged at
 * ERROR at most once per configured interval via an atomic CAS guard.
 * CANCELLED and PERMISSION_DENIED statuses are excluded from failure
 * counting via {@link TenantCircuitBreakers#isExcluded}.</p>
 *
 * <p>State transitions are logged at INFO level and include the circuit breaker name,
 * the old and new states.</p>
 *
 * @see TenantCircuitBreakers.TenantBreakerEntry
 * @see TenantCircuitBreakers
 * @see CircuitBreakerConfig
 */
public class CircuitBreakerInterceptor implements ClientInterceptor {
    private static final Logger log = LoggerFactory.getLogger(CircuitBreakerInterceptor.class);

    private final CircuitBreakerConfig config;
    private final TenantCircuitBreakers tenantBreakers;

    /**
     * Creates a new CircuitBreakerInterceptor with the given configuration and tenant context.
     *
     * @param config the circuit breaker configuration
     * @param tenantProvider provider for multi-tenant context (determines the tenant key for
     *                       per-tenant circuit breakers; may be null in single-tenant mode)
     * @param singleTenantTechnicalServerName the destination's unique technical server name in
     *                       single-tenant mode, used as a fallback breaker name to isolate
     *                       destinations from each other. May be null.
     */
    public CircuitBreakerInterceptor(
            CircuitBreakerConfig config,
            TenantContextProvider tenantProvider,
            String singleTenantTechnicalServerName) {
        this.config = config;
        this.tenantBreakers = new TenantCircuitBreakers(config, tenantProvider, singleTenantTechnicalServerName);
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
            MethodDescriptor<ReqT, RespT> method,
            CallOptions callOptions,
            Channel next) {

        // When disabled, tenantBreakers holds no cache or default entry, so this early return must
        // come before any lookup.
        if (!config.isEnabled()) {
            return next.newCall(method, callOptions);
        }

        String tenantId = tenantBreakers.resolveTenantId();

        TenantCircuitBreakers.TenantBreakerEntry entry;
        try {
            // A failed cache load falls back to the shared default breaker, so the call is still
            // guarded and never fails on the lookup.
            entry = tenantBreakers.forTenant(tenantId);
        } catch (RuntimeException e) {
            log.warn("Circuit breaker lookup failed for tenant '{}', using default entry", tenantId, e);
            entry = tenantBreakers.defaultEntry();
        }

        try {
            // The permission must be taken before the real call is made. Every permitted call must
            // later reach onSuccess or onError, which CircuitBreakerListener does on close;
            // otherwise HALF_OPEN trial permits are never returned.
            entry.breaker.acquirePermission();
        } catch (CallNotPermittedException e) {
            Status rejected = Status.UNAVAILABLE
                    .withDescription("Circuit breaker is open: " + e.getMessage());
            // The last upstream error is read here because the rejection itself carries no cause;
            // it is null until a non-excluded failure has been recorded.
            entry.progressiveLogger.logRejection(log, entry.breaker.getName(),
                    "gRPC call to " + method.getFullMethodName(), entry.lastUpstreamError.get());
            // The rejected call never reaches the channel. It closes immediately on start with the
            // UNAVAILABLE status, so callers see a normal gRPC failure and the remaining methods
            // are no-ops.
            return new ClientCall<>() {
                @Override
                public void start(Listener<RespT> listener, Metadata headers) {
                    // Fresh empty trailers are passed because no server response exists to take
                    // them from.
                    listener.onClose(rejected, new Metadata());
                }

                @Override
                public void request(int numMessages) {
                }

                @Override
                public void cancel(String message, Throwable cause) {
                }

                @Override
                public void halfClose() {
                }

                @Override
                public void sendMessage(ReqT message) {
                }
            };
        }

        // The entry is copied into a final local because the anonymous class needs it and entry is
        // reassigned in the catch.
        final var permittedEntry = entry;
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                // The listener is bound to this permitted entry, not re-resolved, so the outcome
                // is recorded on the same breaker even if the cache evicts it mid-call.
                super.start(new CircuitBreakerListener<>(responseListener, permittedEntry), headers);
            }
        };
    }

    /**
     * Renders a gRPC {@link Status} as {@code CODE}, {@code CODE: description}, or
     * {@code CODE: description (cause: ClassName: message)} depending on which fields are set.
     * Used only for log output; the {@link Status} object itself is unchanged.
     */
    private static String describeStatus(Status status) {
        var sb = new StringBuilder(status.getCode().name());
        if (status.getDescription() != null) {
            sb.append(": ").append(status.getDescription());
        }
        var cause = status.getCause();
        if (cause != null) {
            sb.append(" (cause: ").append(cause).append(")");
        }
        return sb.toString();
    }

    /**
     * Listener that records success/failure with the circuit breaker entry captured
     * when the call was permitted. On each close, records the outcome with Resilience4j
     * using the measured call duration. Non-OK statuses are reported as errors; statuses
     * matched by {@link TenantCircuitBreakers#isExcluded} are ignored by the breaker via
     * the predicate configured in {@link TenantCircuitBreakers} and are not remembered
     * as the last upstream error.
     */
    private static class CircuitBreakerListener<RespT>
            extends ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT> {

        private final TenantCircuitBreakers.TenantBreakerEntry entry;
        private final long startTime;

        CircuitBreakerListener(ClientCall.Listener<RespT> delegate,
                               TenantCircuitBreakers.TenantBreakerEntry entry) {
            super(delegate);
            this.entry = entry;
            // Timing starts at listener creation, which happens during start, so duration covers
            // the whole call up to close. It feeds the slow-call rate with its threshold of 100
            // percent.
            this.startTime = System.nanoTime();
        }

        @Override
        public void onClose(Status status, Metadata trailers) {
            long duration = System.nanoTime() - startTime;
            if (status.isOk()) {
                entry.breaker.onSuccess(duration, TimeUnit.NANOSECONDS);
                entry.progressiveLogger.reset();
            } else {
                // The ignoreException predicate sees this exception and matches on its status
                // code, which is why a StatusRuntimeException is built here.
                var ex = status.asRuntimeException(trailers);
                // Excluded statuses such as CANCELLED are kept out of lastUpstreamError so that a
                // trip cause is never a client-side cancel.
                if (!TenantCircuitBreakers.isExcluded(ex)) {
                    entry.lastUpstreamError.set(describeStatus(status));
                }
                // Errors are always reported, including excluded ones; the breaker's ignore
                // predicate is what drops them from failure counting.
                entry.breaker.onError(duration, TimeUnit.NANOSECONDS, ex);
            }
            // The delegate is closed after recording, so application code reacting to close
            // already sees the updated breaker state.
            super.onClose(status, trailers);
        }
    }

    /**
     * Returns the current state of the current tenant's circuit breaker. Useful for testing
     * and monitoring.
     *
     * @return the current state, or CLOSED if circuit breaking is disabled or the tenant
     *         has no breaker yet
     */
    public CircuitBreaker.State getState() {
        // A null default entry means the breaker set was built disabled, so no tenant lookup is
        // attempted.
        if (!config.isEnabled() || tenantBreakers.defaultEntry() == null) {
            return CircuitBreaker.State.CLOSED;
        }
        // Get the current tenant's breaker state
        String tenantId = tenantBreakers.resolveTenantId();
        // peekTenant does not create an entry, so monitoring never adds tenants to the cache; an
        // evicted or never-used tenant reports CLOSED.
        var entry = tenantBreakers.peekTenant(tenantId);
        return entry != null ? entry.breaker.getState() : CircuitBreaker.State.CLOSED;
    }

    /**
     * Returns the tenant circuit breaker cache for testing and monitoring.
     *
     * @return the tenant breakers
     */
    TenantCircuitBreakers getTenantBreakers() {
        return tenantBreakers;
    }

    /**
     * Returns true if the circuit breaker is open.
     *
     * @return true if open, false otherwise
     */
    public boolean isOpen() {
        return getState() == CircuitBreaker.State.OPEN;
    }

    /**
     * Returns true if circuit breaking is enabled.
     *
     * @return true if enabled
     */
    public boolean isEnabled() {
        return config.isEnabled();
    }
}
