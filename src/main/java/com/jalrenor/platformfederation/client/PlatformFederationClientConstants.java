package com.jalrenor.platformfederation.client;

/**
 * Shared constants for Platform Federation client behavior.
 */
public final class PlatformFederationClientConstants {
    /** Default tenant id used in single-tenant mode when none is configured. */
    public static final String DEFAULT_TENANT_ID = "default-tenant-id";

    /**
     * Private constructor so the class cannot be instantiated.
     */
    private PlatformFederationClientConstants() {
        // utility
    }
}
