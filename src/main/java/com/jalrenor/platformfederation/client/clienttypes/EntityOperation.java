package com.jalrenor.platformfederation.client.clienttypes;

/**
 * Operation carried by an entity event; UNKNOWN stands for a missing or unrecognised one.
 */
public enum EntityOperation {
    CREATE,
    UPDATE,
    DELETE,
    SYNC,
    FULL_SYNC_START,
    FULL_SYNC_END,
    UNKNOWN;

    /**
     * True for the operations that carry entity data.
     */
    public boolean isDataOperation() {
        // Markers and UNKNOWN give false. A full-sync answer runs FULL_SYNC_START, SYNC,
        // FULL_SYNC_END.
        return this == CREATE || this == UPDATE || this == DELETE || this == SYNC;
    }
}
