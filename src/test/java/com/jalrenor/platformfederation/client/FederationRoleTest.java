/*
 * Checks the readiness answer and the source and target role answers against an in-process
 * FederationStandIn. The FederationStandIn is started once for the class with docker as a source
 * type, npm as a target type and tenant t-off not enabled. Each test builds its own client from
 * the shared fixture and closes it, while the fixture itself is closed after all tests. The last
 * test uses a two-failure circuit breaker to show that not-enabled answers leave the breaker
 * closed, while connection failures open it.
 */
package com.jalrenor.platformfederation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerConfig;
import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerException;
import com.jalrenor.platformfederation.client.exception.FederationNotEnabledException;
import com.jalrenor.platformfederation.client.exception.PlatformFederationClientException;
import com.jalrenor.platformfederation.client.options.ReadinessOptions;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Readiness and the federation role, answered by the stand-in. */
class FederationRoleTest {
    private static StandInFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        // Each setting becomes a standin.* property; the t-off entry is what gives the
        // tenant-scoped tests below their not-enabled answer.
        fixture = new StandInFixture("sourceTypes=docker", "targetTypes=npm", "notEnabledTenants=t-off");
    }

    @AfterAll
    static void stop() throws Exception {
        fixture.close();
    }

    @Test
    void answersReadinessAndRoleFromTheServer() {
        PlatformFederationClient client = fixture.builder().create();
        try {
            assertTrue(client.isReady());
            assertTrue(client.isSource("docker"));
            assertFalse(client.isSource("npm"));
            assertTrue(client.isTarget("npm"));
            assertFalse(client.isTarget("docker"));
        } finally {
            client.close();
        }
    }

    @Test
    void notReadyServerAnswersFalse() throws Exception {
        try (StandInFixture notReady = new StandInFixture("notReady=true")) {
            PlatformFederationClient client = notReady.builder().create();
            // Zero retry attempts limits the check to one call, so the false answer comes back
            // without waiting through retries.
            assertFalse(client.isReady(ReadinessOptions.builder().maxRetryAttempts(0).build()));
            client.close();
        }
    }

    @Test
    void tenantWithoutFederationGetsFederationNotEnabled() {
        PlatformFederationClient client = fixture.builder().tenantProvider(StandInFixture.tenant("t-off")).create();
        try {
            assertThrows(FederationNotEnabledException.class, () -> client.isSource("docker"));
            assertThrows(FederationNotEnabledException.class, () -> client.isTarget("npm"));
        } finally {
            client.close();
        }
    }

    @Test
    void grpcCircuitBreakerOpensOnFailuresButNotOnExcludedStatuses() throws Exception {
        // With two consecutive failures and a window of two, a third call after two failures is
        // expected to be rejected by the breaker itself.
        CircuitBreakerConfig small = CircuitBreakerConfig.builder().consecutiveFailures(2).slidingWindowSize(2).build();
        PlatformFederationClient notEnabled = fixture.builder()
                .tenantProvider(StandInFixture.tenant("t-off")).circuitBreakerConfig(small).create();
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that was just free and now
        // has no listener, so calls to it fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PlatformFederationClient unreachable = fixture.builder().routerPort(closedPort).circuitBreakerConfig(small).create();
        try {
            // Four not-enabled answers, twice the threshold; the test expects
            // FederationNotEnabledException every time, so these answers are not counted as
            // breaker failures.
            for (int i = 0; i < 4; i++) {
                assertThrows(FederationNotEnabledException.class, () -> notEnabled.isSource("docker"));
            }
            // These two connection failures are real call errors and not breaker rejections.
            for (int i = 0; i < 2; i++) {
                var failure = assertThrows(PlatformFederationClientException.class, () -> unreachable.isSource("docker"));
                assertFalse(CircuitBreakerException.isCircuitBreakerError(failure));
            }
            // The breaker opened by isSource calls also rejects isTarget on the same client, so
            // one breaker covers both calls.
            var rejected = assertThrows(PlatformFederationClientException.class, () -> unreachable.isTarget("docker"));
            assertTrue(CircuitBreakerException.isCircuitBreakerError(rejected));
        } finally {
            notEnabled.close();
            unreachable.close();
        }
    }
}
