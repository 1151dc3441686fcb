package com.jalrenor.platformfederation.client.consume;

import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;
import com.jalrenor.platformfederation.client.clienttypes.EntityOperation;
import com.jalrenor.platformfederation.client.types.FederatedEntity;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.MessageBatch;

/**
 * Implementation of EntityMessage wrapping a Message with FederatedEntity payload.
 * Handles payload deserialization and provides convenient accessor methods.
 * Uses ConsumptionTopicEvent as the internal wire format.
 *
 * Contains a reference to the batch the message belongs to.
 */
@Slf4j
public class EntityMessageImpl<T> implements EntityMessage<T> {

    private static final String TRACE_ID_METADATA_KEY = "trace_id";

    private final Message facadeMessage;
    private final FederatedEntity federatedEntity;
    private final MessageBatch batch;
    private final AtomicBoolean acknowledged = new AtomicBoolean(false);
    private final Class<T> entityClass;
    private final JsonUtils jsonUtils;
    private final String tenantId;

    private T deserializedEntity;
    private T deserializedEntityPrev;
    private Exception lastError;

    public EntityMessageImpl(Message facadeMessage, ConsumeResultImpl.ConsumptionTopicEvent event, MessageBatch batch,
                            Class<T> entityClass, JsonUtils jsonUtils, String fallbackTenantId,
                            boolean isMultiTenant) {
        this.facadeMessage = facadeMessage;
        this.federatedEntity = event.federatedEntity;
        this.batch = batch;
        this.entityClass = entityClass;
        this.jsonUtils = jsonUtils;

        // Extract tenant ID based on consumer type:
        // - Single-tenant: Use the given tenant (fallbackTenantId)
        // - Multi-tenant: Use the tenant of the message (facadeMessage.getTenantId()), falling back if absent
        if (isMultiTenant) {
            // A null or empty message tenant falls back, so getTenantId may still be null if the
            // fallback is null.
            String messageTenantId = facadeMessage.getTenantId();
            if (messageTenantId != null && !messageTenantId.isEmpty()) {
                this.tenantId = messageTenantId;
            } else {
                this.tenantId = fallbackTenantId;
            }
        } else {
            this.tenantId = fallbackTenantId;
        }
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public String getEntityId() {
        return federatedEntity.getId();
    }

    public int getEntityVersion() {
        return federatedEntity.getVersion();
    }

    public String getKey() {
        return facadeMessage.getKey();
    }

    public Instant getTimestamp() {
        return facadeMessage.getTimestamp();
    }

    /**
     * Lazy deserialization of payload to entity class.
     */
    public T getEntity() {
        // The cache check relies on null, so a payload that deserializes to null is parsed again
        // on every call; the field is not synchronized, so concurrent callers may both parse.
        if (deserializedEntity == null && federatedEntity.getData() != null) {
            try {
                // Deserialize data directly to entity class
                deserializedEntity = jsonUtils.readValue(federatedEntity.getData(), entityClass);
            } catch (Exception e) {
                log.error("Failed to deserialize entity to {}: {}", entityClass.getName(), e.getMessage());
                log.debug("Deserialization error details", e);
                // The failure is rethrown unchecked on each call until a parse succeeds; nothing
                // is cached on failure.
                throw new RuntimeException("Failed to deserialize entity to " + entityClass.getName(), e);
            }
        }
        return deserializedEntity;
    }

    @Override
    public long getUpdatedTimestamp() {
        return federatedEntity.getLastModified();
    }

    public T getPreviousEntity() {
        // Same lazy rule as getEntity: null previous data returns null without parsing.
        if (deserializedEntityPrev == null && federatedEntity.getPreviousData() != null) {
            try {
                // Deserialize previous data directly to entity class
                deserializedEntityPrev = jsonUtils.readValue(federatedEntity.getPreviousData(), entityClass);
            } catch (Exception e) {
                log.error("Failed to deserialize prior entity to {}: {}", entityClass.getName(), e.getMessage());
                log.debug("Deserialization error details", e);
                throw new RuntimeException("Failed to deserialize previous entity to " + entityClass.getName(), e);
            }
        }
        return deserializedEntityPrev;
    }

    public long getPreviousUpdatedTimestamp() {
        return federatedEntity.getPreviousLastModified();
    }

    /**
     * Returns the operation type from the entity message.
     *
     * @return EntityOperation enum, or UNKNOWN when missing or unrecognized
     */
    @Override
    public EntityOperation getOperation() {
        if (federatedEntity.getOperation() == null || federatedEntity.getOperation().isEmpty()) {
            // Missing operation field means this is not a valid data event
            log.warn("Empty or missing operation field on entity {}, classifying as UNKNOWN (non-data)", federatedEntity.getId());
            return EntityOperation.UNKNOWN;
        }
        try {
            // Matching is case-insensitive by upper-casing, e.g. "create" becomes CREATE.
            return EntityOperation.valueOf(federatedEntity.getOperation().toUpperCase());
        } catch (IllegalArgumentException e) {
            // Unknown operation type - classify as UNKNOWN
            log.warn("Unknown operation type: {}, classifying as UNKNOWN (non-data)", federatedEntity.getOperation());
            return EntityOperation.UNKNOWN;
        }
    }

    /**
     * Returns the source JPD ID from the entity message.
     *
     * @return Source JPD ID
     */
    @Override
    public String getSourceJPD() {
        return federatedEntity.getSourceJpdId();
    }

    /**
     * Returns the time when the message was received by the consumer.
     *
     * @return Receive time (current time at the call)
     */
    public Instant getReceivedTime() {
        // This is the time of the call, not a stored receive time, so repeated calls return
        // different values.
        return Instant.now();
    }

    /**
     * Returns the time when the message was originally sent from the source JPD.
     *
     * @return Original send time from source JPD
     */
    public Instant getSourceSentTime() {
        return facadeMessage.getTimestamp();
    }

    /**
     * Extracts the trace ID from entity metadata if present.
     *
     * @return Trace ID if set, null otherwise
     */
    public String getTraceId() {
        if (federatedEntity.getMetadata() == null) {
            return null;
        }
        // A non-String value under this key makes this cast throw ClassCastException.
        return (String) federatedEntity.getMetadata().get(TRACE_ID_METADATA_KEY);
    }

    /**
     * Returns the full sync job ID that propagated this entity.
     *
     * @return Full sync job ID
     */
    @Override
    public String getFullSyncJobId() {
        return federatedEntity.getFullSyncJobId();
    }

    @Override
    public void ack() {
        // Use CAS to atomically ensure ack is only processed once
        // ack operations always pass null as the error parameter to indicate success
        if (acknowledged.compareAndSet(false, true)) {
            log.debug("Message acknowledged: entityId={}", getEntityId());
            if (facadeMessage.getCommitFunc() != null) {
                try {
                    // A commit failure is only logged; the flag stays set, so the message cannot
                    // be acked or nacked again.
                    facadeMessage.getCommitFunc().accept(null);
                    log.debug("Successfully committed individual message: entityId={}", getEntityId());
                } catch (Exception e) {
                    log.error("Failed to commit individual message: entityId={}", getEntityId(), e);
                }
            }
        }
    }

    @Override
    public void nack(Exception error) {
        // Use CAS to atomically ensure nack is only processed once
        // This prevents race conditions if multiple threads call nack concurrently
        if (acknowledged.compareAndSet(false, true)) {
            // lastError is set only on the first nack; after an ack it stays null.
            this.lastError = error;
            log.debug("Message nacked: entityId={}, error={} - committing to move offset forward",
                getEntityId(), (error != null ? error.getMessage() : "none"));

            // Commit even nacked messages to move offset forward
            // The error is kept in lastError
            if (facadeMessage.getCommitFunc() != null) {
                try {
                    // A nack still commits, moving the offset forward, so the message is not
                    // redelivered; the error is passed to the commit function instead.
                    facadeMessage.getCommitFunc().accept(error); // Pass the actual error
                    log.debug("Successfully committed nacked message: entityId={}", getEntityId());
                } catch (Exception e) {
                    log.error("Failed to commit nacked message: entityId={}", getEntityId(), e);
                }
            }
        }
    }

    public Exception getLastError() {
        return lastError;
    }

    /**
     * Returns the batch containing this message (package-private).
     */
    MessageBatch getBatch() {
        return batch;
    }

    /**
     * Returns the federated entity (package-private).
     */
    FederatedEntity getFederatedEntity() {
        return federatedEntity;
    }
}
