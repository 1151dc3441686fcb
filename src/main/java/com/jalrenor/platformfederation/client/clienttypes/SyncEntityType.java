package com.jalrenor.platformfederation.client.clienttypes;

/**
 * Kind of entry in a full-sync stream.
 */
public enum SyncEntityType {
    /**
     * START and END bound a full-sync stream; DATA carries one entity.
     */
    START,
    DATA,
    END
}
