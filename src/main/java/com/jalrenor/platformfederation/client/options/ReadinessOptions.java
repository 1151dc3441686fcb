package com.jalrenor.platformfederation.client.options;

import java.time.Duration;

import lombok.Builder;
import lombok.Getter;

/**
 * Options of a readiness check: the timeout of each request and the retries with backoff.
 */
@Getter
@Builder
public class ReadinessOptions {
    /**
     * 0 is accepted. The tests use it to get a quick false from isReady after close.
     */
    @Builder.Default
    private final int maxRetryAttempts = 3;
    @Builder.Default
    private final Duration timeout = Duration.ofSeconds(5);
    @Builder.Default
    private final Duration initialRetryInterval = Duration.ofSeconds(1);
    /**
     * Starting at 1 s and doubling, the waits reach this cap on the fifth: 1, 2, 4, 8, 10.
     */
    @Builder.Default
    private final Duration maxRetryInterval = Duration.ofSeconds(10);
    @Builder.Default
    private final double retryBackoff = 2.0;

    public static ReadinessOptions defaults() {
        return builder().build();
    }
}
