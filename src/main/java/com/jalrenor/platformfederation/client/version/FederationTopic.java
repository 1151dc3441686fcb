package com.jalrenor.platformfederation.client.version;

/**
 * Schema versioning topics for Platform Federation.
 *
 * <p>Each topic carries its own schema version and the policy applied when a
 * consumed message has a different schema version.
 * Topics with {@link VersionMismatchPolicy#BLOCK} policy prevent consumers
 * from processing messages with unexpected schema versions.
 */
public enum FederationTopic {

    // Blocking topics - a version mismatch stops processing of the batch.
    CONSUMPTION(1, VersionMismatchPolicy.BLOCK),
    CONTROL(1, VersionMismatchPolicy.BLOCK),
    FULL_SYNC(1, VersionMismatchPolicy.BLOCK),

    // Non-blocking topics - messages with a mismatching version are skipped
    ENTITY_STATUS(1, VersionMismatchPolicy.SKIP),
    TOPOLOGY(1, VersionMismatchPolicy.SKIP),
    ENTITLEMENT_CHANGE(1, VersionMismatchPolicy.SKIP);

    /**
     * Expected schema version for this topic; SchemaVersion.check compares a message's header
     * against it, and addVersionHeader writes it on outgoing messages when no header is present.
     */
    private final int version;
    /**
     * Topic default policy; a valid POLICY_HEADER value on a message takes precedence over it.
     */
    private final VersionMismatchPolicy mismatchPolicy;

    FederationTopic(int version, VersionMismatchPolicy mismatchPolicy) {
        this.version = version;
        this.mismatchPolicy = mismatchPolicy;
    }

    public int getVersion() {
        return version;
    }

    public VersionMismatchPolicy getMismatchPolicy() {
        return mismatchPolicy;
    }
}
