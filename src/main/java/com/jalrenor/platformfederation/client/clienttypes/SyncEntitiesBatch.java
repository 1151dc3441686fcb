package com.jalrenor.platformfederation.client.clienttypes;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A batch of entities streamed by a full-sync handler.
 *
 * @param <T> the entity type
 */
@Value
@Builder
public class SyncEntitiesBatch<T> {
    /**
     * A batch of one DATA entity is answered as one SYNC between the start and end markers.
     */
    List<SyncEntity<T>> entities;
}
