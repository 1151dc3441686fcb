package com.jalrenor.platformfederation.client.version;

/**
 * Defines the behavior when a schema version mismatch is detected on a consumed message.
 */
public enum VersionMismatchPolicy {
    /**
     * Acknowledge the message without processing it.
     */
    SKIP,

    /**
     * Do not process the message and stop processing the rest of the batch.
     */
    BLOCK
}
