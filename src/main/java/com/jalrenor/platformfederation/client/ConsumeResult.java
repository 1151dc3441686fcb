package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.clienttypes.EntitlementChangeDetails;
import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;
import com.jalrenor.platformfederation.client.clienttypes.TopologyChangeDetails;

import java.util.function.Consumer;

/**
 * Handle of a running consumer: registers its handlers and stops it.
 *
 * @param <T> the entity type
 */
public interface ConsumeResult<T> {

    /**
     * Returns the same kind of handle, so the notice handlers can be chained after it.
     */
    ConsumeResult<T> onEntity(Consumer<EntityMessage<T>> handler);

    ConsumeResult<T> onTopologyChange(Consumer<TopologyChangeDetails> handler);

    ConsumeResult<T> onEntitlementChange(Consumer<EntitlementChangeDetails> handler);

    void close();
}
