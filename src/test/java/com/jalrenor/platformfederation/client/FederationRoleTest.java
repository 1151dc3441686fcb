package com.jalrenor.platformfederation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.platformfederation.client.exception.FederationNotEnabledException;
import com.jalrenor.platformfederation.client.options.ReadinessOptions;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Readiness and the federation role, answered by the stand-in. */
class FederationRoleTest {
    private static StandInFixture fixture;

    @BeforeAll
    static void start() throws Exception {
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
}
