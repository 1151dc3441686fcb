package com.jalrenor.platformfederation.client.circuitbreaker;

import java.time.Duration;

import lombok.Builder;
import lombok.Getter;

/**
 * Settings of the circuit breakers that guard the gRPC calls (per tenant) and the readiness check.
 * Defaults follow Resilience4j's own; {@code consecutiveFailures} is the minimum number of calls
 * before the failure rate is evaluated.
 */
@Getter
@Builder
public class CircuitBreakerConfig {
    @Builder.Default
    private final boolean enabled = true;
    /**
     * A percentage: 50 opens the breaker once half the evaluated calls failed.
     */
    @Builder.Default
    private final float failureRateThreshold = 50;
    @Builder.Default
    private final Duration waitDurationInOpenState = Duration.ofSeconds(60);
    @Builder.Default
    private final int permittedNumberOfCallsInHalfOpenState = 10;
    @Builder.Default
    private final int slidingWindowSize = 100;
    /**
     * With 100 here and a window of 100, no rate is computed before 100 calls.
     */
    @Builder.Default
    private final int consecutiveFailures = 100;
    /** How long a tenant's breaker is kept without use. */
    @Builder.Default
    private final Duration tenantBreakerIdleTtl = Duration.ofHours(1);
    /** Least time between ERROR lines while the breaker keeps rejecting. */
    @Builder.Default
    private final Duration errorLogInterval = Duration.ofMinutes(1);

    public static CircuitBreakerConfig defaults() {
        return builder().build();
    }

    /**
     * Only enabled changes; every other value keeps its default.
     */
    public static CircuitBreakerConfig disabled() {
        return builder().enabled(false).build();
    }
}
