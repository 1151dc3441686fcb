/*
 * Tests EntitlementGate with a counting entitlement check, a one-minute TTL and a Ticker that
 * reads nanos, which only the test advances. The same ticker drives LogSampler, so caching and
 * sampling intervals pass exactly when the test says. The tests show which answers are cached and
 * which fail open.
 */
package com.jalrenor.platformfederation.client.grpc.entitlement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Ticker;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class EntitlementGateTest {
    private final AtomicLong nanos = new AtomicLong();
    private final Ticker ticker = new Ticker() {
        @Override
        public long read() {
            return nanos.get();
        }
    };
    private final AtomicInteger calls = new AtomicInteger();

    private EntitlementGate gate(Boolean answer) {
        // Returns the fixed Boolean on every check, including null, and counts each call.
        return new EntitlementGate(entitlement -> {
            calls.incrementAndGet();
            return answer;
        }, Duration.ofMinutes(1), ticker);
    }

    @Test
    void notEntitledBlocksAndTheAnswerIsCachedForItsTtl() {
        EntitlementGate gate = gate(false);
        // A false answer blocks, and the second call is served from the cache, so the check runs
        // once.
        assertTrue(gate.shouldBlock("t1"));
        assertTrue(gate.shouldBlock("t1"));
        assertEquals(1, calls.get());
        // After exactly one TTL the cached answer has expired and the check runs again.
        nanos.addAndGet(Duration.ofMinutes(1).toNanos());
        assertTrue(gate.shouldBlock("t1"));
        assertEquals(2, calls.get());
        // A blank tenant is not blocked, and the check is not called for it.
        assertFalse(gate.shouldBlock(" "));
        assertEquals(2, calls.get());
    }

    @Test
    void unknownOrFailedAnswerFailsOpenAndIsNotCached() {
        // A null answer does not block and is not cached, so each call asks again.
        EntitlementGate unknown = gate(null);
        assertFalse(unknown.shouldBlock("t1"));
        assertFalse(unknown.shouldBlock("t1"));
        assertEquals(2, calls.get());
        EntitlementGate failing = new EntitlementGate(entitlement -> {
            throw new IllegalStateException("down");
        }, Duration.ofMinutes(1), ticker);
        // A check that throws also lets the tenant through.
        assertFalse(failing.shouldBlock("t1"));
    }

    @Test
    void logSamplerLetsOneLinePerKeyAndInterval() {
        // One line per key each 15 minutes: t1 once, t2 separately, an empty key never, and t1
        // again after 15 minutes.
        LogSampler sampler = new LogSampler(Duration.ofMinutes(15), ticker);
        assertTrue(sampler.shouldLog("t1"));
        assertFalse(sampler.shouldLog("t1"));
        assertTrue(sampler.shouldLog("t2"));
        assertFalse(sampler.shouldLog(""));
        nanos.addAndGet(Duration.ofMinutes(15).toNanos());
        assertTrue(sampler.shouldLog("t1"));
    }
}
