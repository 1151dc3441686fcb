/*
 * Checks that a builder holding the four mandatory settings creates a client that closes cleanly.
 * It also checks that create fills the single-tenant name with the default tenant ID, and that
 * create refuses an empty service ID, a null node ID, a null token provider or an empty service
 * name.
 */
package com.jalrenor.platformfederation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.platformfederation.client.model.TokenInfoModel;

import org.junit.jupiter.api.Test;

class ClientCreateTest {

    /**
     * Baseline builder with all four mandatory settings. The token expires at Long.MAX_VALUE, so
     * it never runs out during a test.
     */
    private static PlatformFederationClientBuilder builder() {
        return PlatformFederationClientBuilderImpl.newBuilder()
                .serviceIdSupplier(() -> "svc-id")
                .serviceName("svc")
                .nodeId("node-1")
                .tokenProvider(request -> TokenInfoModel.builder().tokenValue("t").expirationTimestampMs(Long.MAX_VALUE).build());
    }

    @Test
    void createsClientAndDefaultsTheSingleTenantName() {
        PlatformFederationClientBuilder builder = builder();
        // The getter is checked after create because create is what fills in the default name.
        builder.create().close();
        assertEquals(PlatformFederationClientConstants.DEFAULT_TENANT_ID, builder.getSingleTenantTechnicalServerName());
    }

    @Test
    void refusesMissingMandatorySettings() {
        // Each case overrides exactly one mandatory setting on a fresh valid builder, so any
        // failure points at that one setting.
        assertThrows(IllegalArgumentException.class, () -> builder().serviceIdSupplier(() -> "").create());
        assertThrows(IllegalArgumentException.class, () -> builder().nodeId(null).create());
        assertThrows(IllegalArgumentException.class, () -> builder().tokenProvider(null).create());
        assertThrows(IllegalArgumentException.class, () -> builder().serviceName("").create());
    }
}
