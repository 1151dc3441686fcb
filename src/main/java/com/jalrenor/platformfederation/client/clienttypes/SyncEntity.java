package com.jalrenor.platformfederation.client.clienttypes;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * One entity of a full-sync batch.
 *
 * @param <T> the entity type
 */
@Value
@Builder
public class SyncEntity<T> {
    String id;
    T entity;
    int version;
    long updatedTimestamp;
    /**
     * DATA entries are published with operation SYNC. Metadata stays null unless set.
     */
    SyncEntityType messageType;
    Map<String, String> metadata;
}
