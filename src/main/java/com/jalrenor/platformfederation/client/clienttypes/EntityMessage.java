package com.jalrenor.platformfederation.client.clienttypes;

/**
 * A federated entity event handed to a consume handler.
 *
 * @param <T> the entity type
 */
public interface EntityMessage<T> {

    /**
     * In multi-tenant consume, this carries the tenant set on the published message.
     */
    String getTenantId();

    String getEntityId();

    T getEntity();

    long getUpdatedTimestamp();

    EntityOperation getOperation();

    String getSourceJPD();

    String getFullSyncJobId();

    void ack();

    void nack(Exception error);
}
