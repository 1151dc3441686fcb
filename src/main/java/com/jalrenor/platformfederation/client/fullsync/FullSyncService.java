package com.jalrenor.platformfederation.client.fullsync;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrenor.platformfederation.client.PlatformFederationClientConstants;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntitiesBatch;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntity;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntityType;
import com.jalrenor.platformfederation.client.consume.TopicBuilder;
import com.jalrenor.platformfederation.client.options.FullSyncOptions;
import com.jalrenor.platformfederation.client.types.FederatedEntity;
import com.jalrenor.platformfederation.client.version.FederationTopic;
import com.jalrenor.platformfederation.client.version.SchemaVersion;

import java.io.Closeable;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.eventing.consume.InitialPosition;
import org.jalrenor.eventing.facade.Cancellable;
import org.jalrenor.eventing.facade.ConsumeOptions;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.MessageBatch;
import org.jalrenor.eventing.facade.TopicId;

/**
 * EventingFacade-based FullSyncService.
 *
 * <p>Subscribes to the per-tenant control topic and routes {@code FullSync} messages to the handlers
 * registered via {@link #registerFullSyncHandler(String, Supplier, FullSyncOptions)}, publishes the
 * entity batches they supply to the requested target topic and commits.
 */
@Slf4j
public class FullSyncService implements Closeable {

    private static final String TOPIC_NAMESPACE = "platformfed";

    private final EventingFacade eventingFacade;

    private final TenantContextProvider tenantContextProvider;

    private final String singleTenantTechnicalServerName;

    private final TopicBuilder topicBuilder;

    // Full sync handlers keyed by (tenantId:entityType)
    private final Map<String, FullSyncHandlerHolder> fullSyncHandlers = new ConcurrentHashMap<>();

    // Control consumers keyed by tenantId
    private final Map<String, Cancellable> controlConsumers = new ConcurrentHashMap<>();

    public FullSyncService(
            EventingFacade eventingFacade,
            TenantContextProvider tenantContextProvider,
            String singleTenantTechnicalServerName) {
        this.eventingFacade = eventingFacade;
        this.tenantContextProvider = tenantContextProvider;
        this.singleTenantTechnicalServerName = singleTenantTechnicalServerName;
        this.topicBuilder = new TopicBuilder();
    }

    /**
     * Register a handler for full sync operations.
     *
     * @param entityType the entity type to handle
     * @param handler supplies a lazy stream of entity batches to sync
     * @param options full sync handler options (JsonUtils for serializing each entity...), defaults are used if not provided
     * @param <T> the entity type
     */
    public <T> void registerFullSyncHandler(
            String entityType,
            Supplier<Stream<SyncEntitiesBatch<T>>> handler,
            FullSyncOptions options) {
        String tenantId = resolveEffectiveTenantId();
        String key = buildKey(tenantId, entityType);
        FullSyncOptions effectiveOptions = options != null ? options : FullSyncOptions.defaults();
        JsonUtils jsonUtils = getJsonUtils(effectiveOptions);

        FullSyncHandlerHolder handlerHolder =
                new FullSyncHandlerHolder((Supplier) handler, jsonUtils);

        // putIfAbsent makes registration first-wins per tenant and entity type. A later call with
        // a different handler or options is ignored, and its ackTimeout has no effect.
        FullSyncHandlerHolder existing = fullSyncHandlers.putIfAbsent(key, handlerHolder);

        if (existing != null) {
            log.debug("Full sync handler already registered for key={}", key);
            return;
        }

        log.info("Registered full sync handler for entityType={}, tenantId={}", entityType, tenantId);

        // Ensure a control consumer is running for this tenant; if it cannot start, the handler is
        // unregistered so that a later registration tries again
        try {
            ensureControlConsumerStarted(tenantId, effectiveOptions.getAckTimeout());
        } catch (RuntimeException e) {
            fullSyncHandlers.remove(key, handlerHolder);
            throw e;
        }
    }

    /** Ensure a control consumer is started for this tenant (shared across entity types) and uses specified AckTimeout. */
    private void ensureControlConsumerStarted(String tenantId, Duration ackTimeout) {
        // computeIfAbsent creates at most one control consumer per tenant, whatever the number of
        // entity types. The ackTimeout of the first registration that reaches here applies to all
        // of them.
        controlConsumers.computeIfAbsent(tenantId, tid -> {
            try {
                TopicId controlTopicId = topicBuilder.buildControlTopicId(tid);
                String subscriptionKey = tid + ".pfed-client-fullsync";

                ConsumeOptions facadeOptions = ConsumeOptions.defaults();
                // The int cast truncates timeouts longer than Integer.MAX_VALUE milliseconds,
                // which is about 24.8 days.
                facadeOptions.setAckTimeoutMs((int) ackTimeout.toMillis());
                // LATEST means control messages published before this subscription first started
                // are not delivered to it.
                facadeOptions.setInitialPosition(InitialPosition.LATEST);

                Cancellable consumer = eventingFacade.consume(
                        controlTopicId, subscriptionKey, facadeOptions, batch -> processControlBatch(batch, tid));

                if (consumer == null) {
                    throw new IllegalStateException("EventingFacade.consume() returned null");
                }

                log.info(
                        "Started control consumer for full sync: tenantId={}, topic={}, ackTimeoutMs={}",
                        tid,
                        controlTopicId.getName(),
                        ackTimeout.toMillis());

                return consumer;
            } catch (Exception e) {
                log.error("Failed to start control consumer for tenantId={}", tid, e);
                throw new RuntimeException("Failed to start control consumer: " + e.getMessage(), e);
            }
        });
    }

    /** Process a batch from the control topic */
    void processControlBatch(MessageBatch batch, String tenantId) {
        List<Message> messages = batch.getMessages();

        // An empty batch is committed as a whole, because there are no per-message commit
        // functions to call.
        if (messages.isEmpty()) {
            log.debug("Empty control batch received for tenantId={}, committing", tenantId);
            try {
                batch.commit();
            } catch (Exception e) {
                log.error("Failed to commit empty control batch for tenantId={}", tenantId, e);
            }
            return;
        }

        // Use SchemaVersion.processMessagesWithVersionCheck to handle schema version filtering
        int processed = SchemaVersion.processMessagesWithVersionCheck(
                messages,
                FederationTopic.CONTROL,
                msg -> processControlMessage(msg, tenantId),
                msg -> commitControlMessage(msg, null),
                "topic=CONTROL, tenantId=" + tenantId);

        log.debug(
                "Finished processing control batch: processed={}, total={} for tenantId={}",
                processed,
                messages.size(),
                tenantId);
    }

    /** Process individual control message and route to appropriate handler. */
    private void processControlMessage(Message msg, String tenantId) {
        ControlPayload payload = null;
        try {
            // The control payload is read with the shared JsonUtils instance, not a handler's own
            // JsonUtils, because the handler is not known until the entity type has been parsed.
            payload = JsonUtils.getInstance().readValue(msg.getPayload(), ControlPayload.class);

            String messageType = payload.getControlMessageType();
            // The message type comparison ignores case. A null type is not "FullSync", so it is
            // committed and skipped.
            if (!"FullSync".equalsIgnoreCase(messageType)) {
                log.debug("Ignoring non-FullSync control message type={}", messageType);
                commitControlMessage(msg, null);
                return;
            }

            // Handlers are looked up under the tenant the consumer was started for, not under a
            // tenant taken from the message.
            String key = buildKey(tenantId, payload.getEntityType());
            FullSyncHandlerHolder fullSyncHandlerHolder = fullSyncHandlers.get(key);
            if (fullSyncHandlerHolder == null) {
                log.debug("No full sync handler registered for key={}, ignoring", key);
                commitControlMessage(msg, null);
                return;
            }
            log.info(
                    "Processing FullSync request for entityType={}, federationId={}, tenantId={}",
                    payload.getEntityType(),
                    payload.getFederationId(),
                    tenantId);

            // Invoke handler to get entity batch stream (handler uses its own JsonUtils)
            try (Stream<SyncEntitiesBatch<?>> entityBatches = fullSyncHandlerHolder.handler.get()) {
                // Stream batches to topic (uses handler's JsonUtils for serialization)
                publishSyncEntityBatches(
                        entityBatches,
                        payload.getTargetTopicName(),
                        payload.getTargetJpds(),
                        payload.getMetadata(),
                        fullSyncHandlerHolder.jsonUtils,
                        payload.getFullSyncJobId(),
                        tenantId);
            }
            log.info("Completed FullSync for entityType={}", payload.getEntityType());

            commitControlMessage(msg, null);

        } catch (Exception e) {
            String entityType = payload != null ? payload.getEntityType() : "unknown";
            log.error(
                    "Error processing control message for entityType={}: {}",
                    entityType,
                    e.getMessage(),
                    e);
            // When payload is still null, the parse failed, and "unknown" is logged as the entity
            // type.
            commitControlMessage(msg, e);
        }
    }

    /** Commit control message. Commit errors are logged and not rethrown. */
    private void commitControlMessage(Message msg, Exception error) {
        // A message without a commit function is silently left as it is.
        if (msg.getCommitFunc() != null) {
            try {
                msg.getCommitFunc().accept(error);
                if (error == null) {
                    log.debug("Successfully committed control message: key={}", msg.getKey());
                } else {
                    log.debug("Committed failed control message: key={}", msg.getKey());
                }
            } catch (Exception e) {
                log.error("Failed to commit control message: key={}", msg.getKey(), e);
            }
        }
    }

    /**
     * Extract SyncEntity from SyncEntitiesBatch and publish each as a separate Message to FULL_SYNC topic.
     * When a fullSyncJobId is given, start and end markers are published if the hosting service did not send them.
     *
     * @param entityBatchStream stream of entity batches to publish
     * @param targetTopicName target topic name
     * @param targetJpds target JPD IDs
     * @param controlMetadata metadata from control message (applies to all entities)
     * @param jsonUtils JSON serialization utilities
     * @param fullSyncJobId correlation ID for FULL_SYNC messages
     * @param tenantId tenant ID for multi-tenancy isolation
     */
    private void publishSyncEntityBatches(
            Stream<SyncEntitiesBatch<?>> entityBatchStream,
            String targetTopicName,
            List<String> targetJpds,
            Map<String, String> controlMetadata,
            JsonUtils jsonUtils,
            String fullSyncJobId,
            String tenantId) {

        // Build target topic ID ONCE for all batches
        TopicId targetTopic =
                TopicId.builder().namespace(TOPIC_NAMESPACE).name(targetTopicName).build();

        // Counter to track total published across all batches
        AtomicInteger totalPublished = new AtomicInteger(0);
        AtomicBoolean endOfStreamSent = new AtomicBoolean(false);
        AtomicBoolean startOfStreamSent = new AtomicBoolean(false);

        // Empty or null batches are dropped before the start-marker check, so the marker decision
        // is made on the first batch that actually carries entities. For example, batches of sizes
        // 0, 3, 2 make the 3-entity batch the first one inspected.
        entityBatchStream
                .filter(entityBatch -> entityBatch.getEntities() != null && !entityBatch.getEntities().isEmpty())
                .forEach(entityBatch -> {
                    // Before the first batch, send a start marker unless the batch already begins with one
                    if (fullSyncJobId != null
                            && !fullSyncJobId.isEmpty()
                            && !startOfStreamSent.getAndSet(true)
                            && entityBatch.getEntities().get(0).getMessageType() != SyncEntityType.START) {
                        log.info(
                                "Sending FULL_SYNC_START for fullSyncJobId={} since hosting service did not send it",
                                fullSyncJobId);
                        publishStartOfStreamMarker(
                                targetTopic, targetTopicName, targetJpds, controlMetadata, jsonUtils, fullSyncJobId, tenantId);
                    }

                    List<Message> messages = entityBatch.getEntities().stream()
                            .map(syncEntity -> {
                                // The END flag is set while mapping entities, before publishBatch
                                // runs. If that publish fails, no fallback end marker is sent.
                                if (syncEntity.getMessageType() == SyncEntityType.END) {
                                    endOfStreamSent.set(true);
                                }
                                return buildSyncMessage(
                                        syncEntity, targetJpds, controlMetadata, jsonUtils, fullSyncJobId, tenantId);
                            })
                            .toList();

                    // publishBatch logs and swallows produce failures, so the count below includes
                    // messages that may not have been delivered.
                    publishBatch(messages, targetTopic, targetTopicName);
                    totalPublished.addAndGet(messages.size());
                });

        // Log total if any were published
        if (totalPublished.get() == 0) {
            log.debug("No entities to publish for topic={}", targetTopicName);
        } else {
            log.info("Published {} total sync entities to topic={}", totalPublished.get(), targetTopicName);
        }

        // No batches were published, so no start marker has been sent yet
        if (fullSyncJobId != null && !fullSyncJobId.isEmpty() && !startOfStreamSent.get()) {
            log.info("Sending FULL_SYNC_START for fullSyncJobId={} since hosting service did not send it", fullSyncJobId);
            publishStartOfStreamMarker(
                    targetTopic, targetTopicName, targetJpds, controlMetadata, jsonUtils, fullSyncJobId, tenantId);
        }

        // The end marker is always published after all data batches, unless an END entity was
        // already seen in the stream.
        if (fullSyncJobId != null && !fullSyncJobId.isEmpty() && !endOfStreamSent.get()) {
            log.info("Sending FULL_SYNC_END for fullSyncJobId={} since hosting service did not send it", fullSyncJobId);
            publishEndOfStreamMarker(
                    targetTopic, targetTopicName, targetJpds, controlMetadata, jsonUtils, fullSyncJobId, tenantId);
        }
    }

    /** Publish a FULL_SYNC_START marker message for the given full sync job. */
    private void publishStartOfStreamMarker(
            TopicId targetTopic,
            String targetTopicName,
            List<String> targetJpds,
            Map<String, String> controlMetadata,
            JsonUtils jsonUtils,
            String fullSyncJobId,
            String tenantId) {

        FederatedEntity startEntity = new FederatedEntity();
        startEntity.setId(UUID.randomUUID().toString());
        startEntity.setOperation("FULL_SYNC_START");
        startEntity.setFullSyncJobId(fullSyncJobId);
        // The metadata is copied, so later changes to the control message's map do not affect this
        // marker.
        startEntity.setMetadata(controlMetadata != null ? new HashMap<>(controlMetadata) : null);

        FullSyncTopicEvent fullSyncTopicEvent = new FullSyncTopicEvent();
        fullSyncTopicEvent.federatedEntity = startEntity;
        fullSyncTopicEvent.targetJPDs = targetJpds;

        String payloadJson = jsonUtils.writeValueAsString(fullSyncTopicEvent);

        // The marker key is a fresh random UUID, so markers from repeated runs of the same job
        // never share a key.
        Message startMessage = Message.builder()
                .key(startEntity.getId())
                .payload(payloadJson.getBytes())
                .payloadVersion(1)
                .timestamp(Instant.now())
                .headers(SchemaVersion.addVersionHeader(Map.of(), FederationTopic.FULL_SYNC))
                .tenantId(tenantId)
                .build();

        publishBatch(List.of(startMessage), targetTopic, targetTopicName);
        log.info("Published FULL_SYNC_START marker for fullSyncJobId={} to topic={}", fullSyncJobId, targetTopicName);
    }

    /** Publish a FULL_SYNC_END marker message for the given full sync job. */
    private void publishEndOfStreamMarker(
            TopicId targetTopic,
            String targetTopicName,
            List<String> targetJpds,
            Map<String, String> controlMetadata,
            JsonUtils jsonUtils,
            String fullSyncJobId,
            String tenantId) {

        FederatedEntity endEntity = new FederatedEntity();
        endEntity.setId(UUID.randomUUID().toString());
        endEntity.setOperation("FULL_SYNC_END");
        endEntity.setFullSyncJobId(fullSyncJobId);
        endEntity.setMetadata(controlMetadata != null ? new HashMap<>(controlMetadata) : null);

        FullSyncTopicEvent fullSyncTopicEvent = new FullSyncTopicEvent();
        fullSyncTopicEvent.federatedEntity = endEntity;
        fullSyncTopicEvent.targetJPDs = targetJpds;

        String payloadJson = jsonUtils.writeValueAsString(fullSyncTopicEvent);

        Message endMessage = Message.builder()
                .key(endEntity.getId())
                .payload(payloadJson.getBytes())
                .payloadVersion(1)
                .timestamp(Instant.now())
                .headers(SchemaVersion.addVersionHeader(Map.of(), FederationTopic.FULL_SYNC))
                .tenantId(tenantId)
                .build();

        publishBatch(List.of(endMessage), targetTopic, targetTopicName);
        log.info("Published FULL_SYNC_END marker for fullSyncJobId={} to topic={}", fullSyncJobId, targetTopicName);
    }

    /** Build a single Message for a sync entity with FullSyncTopicEvent wrapper and metadata. */
    private Message buildSyncMessage(
            SyncEntity<?> syncEntity,
            List<String> targetJpds,
            Map<String, String> controlMetadata,
            JsonUtils jsonUtils,
            String fullSyncJobId,
            String tenantId) {

        // Build FederatedEntity from SyncEntity
        FederatedEntity federatedEntity = new FederatedEntity();
        federatedEntity.setId(syncEntity.getId());
        // The entity is serialized with the handler's JsonUtils. Its bytes use the platform
        // default charset, as getBytes() is called without an argument.
        federatedEntity.setData(
                jsonUtils.writeValueAsString(syncEntity.getEntity()).getBytes());
        federatedEntity.setVersion(syncEntity.getVersion());
        federatedEntity.setLastModified(syncEntity.getUpdatedTimestamp());
        federatedEntity.setOperation(convertMessageType(syncEntity.getMessageType()));
        federatedEntity.setFullSyncJobId(fullSyncJobId);

        // Merge control metadata with per-entity metadata
        federatedEntity.setMetadata(mergeMetadata(controlMetadata, syncEntity.getMetadata()));

        // Wrap in FullSyncTopicEvent (transport envelope)
        FullSyncTopicEvent fullSyncTopicEvent = new FullSyncTopicEvent();
        fullSyncTopicEvent.federatedEntity = federatedEntity;
        fullSyncTopicEvent.targetJPDs = targetJpds;

        String payloadJson = jsonUtils.writeValueAsString(fullSyncTopicEvent);

        return Message.builder()
                .key(syncEntity.getId())
                .payload(payloadJson.getBytes())
                .payloadVersion(1)
                .timestamp(Instant.ofEpochMilli(syncEntity.getUpdatedTimestamp()))
                .headers(SchemaVersion.addVersionHeader(Map.of(), FederationTopic.FULL_SYNC))
                .tenantId(tenantId)
                .build();
    }

    /** Convert SyncEntityType to operation string. */
    private String convertMessageType(SyncEntityType messageType) {
        // An entity without a message type is treated as ordinary DATA.
        if (messageType == null) {
            return "SYNC";
        }

        return switch (messageType) {
            case START -> "FULL_SYNC_START";
            case DATA -> "SYNC";
            case END -> "FULL_SYNC_END";
        };
    }

    /** Merge control metadata with per-entity metadata. Per-entity values take precedence. */
    private Map<String, String> mergeMetadata(Map<String, String> controlMetadata, Map<String, String> entityMetadata) {
        // This returns null rather than an empty map when both sides are empty, so the metadata is
        // left unset.
        if ((controlMetadata == null || controlMetadata.isEmpty())
                && (entityMetadata == null || entityMetadata.isEmpty())) {
            return null;
        }

        if (controlMetadata == null || controlMetadata.isEmpty()) {
            // The entity's own map is returned as is, without a copy. Only the two paths below
            // build a new map.
            return entityMetadata;
        }

        if (entityMetadata == null || entityMetadata.isEmpty()) {
            return new HashMap<>(controlMetadata);
        }

        // Entity values override control values on key clashes. For example, control {a=1,b=2} and
        // entity {b=3} give {a=1,b=3}.
        Map<String, String> merged = new HashMap<>(controlMetadata);
        merged.putAll(entityMetadata);
        return merged;
    }

    /** Publish a batch of messages to the target topic with error resilience. */
    private void publishBatch(List<Message> batch, TopicId targetTopic, String targetTopicName) {
        try {
            // A copy of the list is passed, so produce receives a mutable list even when the
            // caller passed an immutable List.of or toList result.
            eventingFacade.produce(new ArrayList<>(batch), targetTopic);
            log.debug("Published batch of {} sync entities to topic={}", batch.size(), targetTopicName);
        } catch (Exception e) {
            log.error("Error publishing batch of {} sync entities to topic={}: {}", batch.size(), targetTopicName, e.getMessage(), e);
            // Continue with next batch - don't fail entire operation for one batch
        }
    }

    @Override
    public void close() {
        log.info("Closing FullSyncService - stopping {} control consumers", controlConsumers.size());

        // Each consumer is cancelled separately, so one failing cancel does not stop the others
        // from being cancelled.
        for (Map.Entry<String, Cancellable> entry : controlConsumers.entrySet()) {
            try {
                entry.getValue().cancel();
                log.debug("Stopped control consumer for tenantId={}", entry.getKey());
            } catch (Exception e) {
                log.error("Error stopping control consumer for tenantId={}", entry.getKey(), e);
            }
        }

        controlConsumers.clear();
        // Clearing the handlers means that registering again after close starts new consumers.
        fullSyncHandlers.clear();

        log.info("FullSyncService closed");
    }

    /**
     * The tenant comes from the multitenant context when it is enabled. Otherwise it is the
     * configured server name, and if that is null, a fixed fallback id.
     */
    private String resolveEffectiveTenantId() {
        if (tenantContextProvider != null && tenantContextProvider.isEnabled()) {
            return tenantContextProvider.getTenantId();
        }

        if (singleTenantTechnicalServerName != null) {
            return singleTenantTechnicalServerName;
        }

        return PlatformFederationClientConstants.DEFAULT_TENANT_ID;
    }

    private String buildKey(String tenantId, String entityType) {
        // Keys are joined with ":", so a tenant or entity type that itself contains ":" could
        // collide with another pair.
        return tenantId + ":" + entityType;
    }

    /** Get JsonUtils from options, defaulting to JsonUtils.getInstance() if not provided. */
    private static JsonUtils getJsonUtils(FullSyncOptions options) {
        // An explicit JsonUtils wins over an ObjectMapper, which in turn wins over the shared
        // instance.
        if (options.getJsonUtils() != null) {
            return options.getJsonUtils();
        }
        if (options.getObjectMapper() != null) {
            return JsonUtils.createInstance(options.getObjectMapper());
        }
        return JsonUtils.getInstance();
    }

    /**
     * Holder for full sync handler components.
     */
    private record FullSyncHandlerHolder(Supplier<Stream<SyncEntitiesBatch<?>>> handler, JsonUtils jsonUtils) {}

    /**
     * Control payload structure.
     */
    @Data
    static class ControlPayload {
        String federationId;
        String entityType;
        List<String> entityIds;
        String targetTopicName;
        String controlMessageType; // "FullSync"

        List<String> targetJpds; // Tells hosting service which JPDs to send data to
        Map<String, String> metadata; // Common metadata for all entities in this full sync
        String fullSyncJobId; // Correlation ID for all messages in this full sync
    }

    /**
     * FullSyncTopicEvent - wrapper for FederatedEntity in FULL_SYNC topic.
     */
    static class FullSyncTopicEvent {
        /**
         * These JSON property names define the wire format of the FULL_SYNC envelope. Renaming
         * them changes what consumers must read.
         */
        @JsonProperty("FederatedEntity")
        public FederatedEntity federatedEntity;

        @JsonProperty("targetJPDs")
        public List<String> targetJPDs;
    }
}
