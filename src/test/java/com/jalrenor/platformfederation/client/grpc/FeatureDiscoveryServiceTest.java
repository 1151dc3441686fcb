/*
 * Tests FeatureDiscoveryService with a supplier that always throws a given gRPC status and a clock
 * read from now, so retry timing is driven only by advance(). The tests count supplier calls to
 * show when discovery is retried. They also show the fallback answers given while discovery fails.
 */
package com.jalrenor.platformfederation.client.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.Status;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class FeatureDiscoveryServiceTest {
    private final AtomicReference<Instant> now = new AtomicReference<>(Instant.EPOCH);
    private final AtomicInteger calls = new AtomicInteger();

    private FeatureDiscoveryService failingWith(Status status) {
        return new FeatureDiscoveryService(() -> {
            calls.incrementAndGet();
            throw status.asRuntimeException();
        }, now::get);
    }

    private void advance(long millis) {
        now.set(now.get().plus(Duration.ofMillis(millis)));
    }

    @Test
    void transientFailureIsRetriedAfterADoublingBackoff() {
        FeatureDiscoveryService service = failingWith(Status.UNAVAILABLE);
        // The first use triggers one call; the failed discovery still answers entitled and no
        // multi-tenant consume.
        assertTrue(service.isEntitled());
        assertFalse(service.supportsMultiTenantConsume());
        assertEquals(1, calls.get());

        // The first backoff is 500 ms: 499 ms later no call is made, and at 500 ms the second call
        // goes out.
        advance(499);
        service.isEntitled();
        assertEquals(1, calls.get());
        advance(1);
        service.isEntitled();
        assertEquals(2, calls.get());
        // The backoff doubles to 1000 ms: at 999 ms nothing happens, and at 1000 ms
        // getServerVersion also triggers the third call and answers "unknown".
        advance(999);
        service.isEntitled();
        assertEquals(2, calls.get());
        advance(1);
        assertEquals("unknown", service.getServerVersion());
        assertEquals(3, calls.get());
    }

    @Test
    void permanentFailureFallsBackToLegacyWithoutRetrying() {
        // UNIMPLEMENTED counts as permanent: an hour later there is still only one call, and the
        // meta tenant id is null.
        FeatureDiscoveryService service = failingWith(Status.UNIMPLEMENTED);
        assertTrue(service.isEntitled());
        advance(3_600_000);
        assertEquals(null, service.getMetaTenantId());
        assertEquals(1, calls.get());
    }
}
