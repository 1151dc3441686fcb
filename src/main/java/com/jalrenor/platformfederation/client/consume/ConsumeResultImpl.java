package com.jalrenor.platformfederation.client.consume;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.WaitStrategy;
import com.jalrenor.platformfederation.client.ConsumeResult;
import com.jalrenor.platformfederation.client.clienttypes.EntitlementChangeDetails;
import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;
import com.jalrenor.platformfederation.client.clienttypes.RetryableError;
import com.jalrenor.platformfederation.client.clienttypes.TopologyChangeDetails;
import com.jalrenor.platformfederation.client.options.ConsumeOptions;
import com.jalrenor.platformfederation.client.types.FederatedEntity;
import com.jalrenor.platformfederation.client.version.FederationTopic;
import com.jalrenor.platformfederation.client.version.SchemaVersion;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.eventing.consume.InitialPosition;
import org.jalrenor.eventing.facade.Cancellable;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.MessageBatch;
import org.jalrenor.eventing.facade.TopicId;

/**
 * Implementation of ConsumeResult for consuming entities from propagated topics.
 *
 * @param <T> The entity type
 */
@Slf4j
public class ConsumeResultImpl<T> implements ConsumeResult<T> {

  private static final String STATUS_SUCCESS = "success";
  private static final String STATUS_FAILURE = "failure";

  private final EventingFacade facade;
  private final String entityType;
  private final ConsumeOptions options;
  private final String tenantId;
  private final String subscriptionKey;
  private final Class<T> entityClass;
  private final JsonUtils jsonUtils;
  private final TopicBuilder topicBuilder;
  private final boolean isMultiTenant;
  /**
   * Separate from the caller-configurable jsonUtils, so status payloads always write dates in ISO
   * text form regardless of the consumer's mapper.
   */
  private static final ObjectMapper INTERNAL_MAPPER = getInternalObjectMapper();

  private static ObjectMapper getInternalObjectMapper() {
    return new ObjectMapper()
      .registerModule(new JavaTimeModule())
      .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
  }

  // using volatile for all consumer fields to provide the following guarantees:
  // 1. visibility: changes to these fields are immediately visible across threads
  // 2. memory barriers: prevents reordering of reads/writes across these fields
  // 3. atomicity: each read and write operation is atomic (no partial reads/writes)
  private volatile Cancellable entityConsumer;
  private volatile Cancellable topologyConsumer;
  private volatile Cancellable entitlementConsumer;
  private volatile boolean closed = false;

  /**
   * Create a new ConsumeResultImpl.
   *
   * @param facade The eventing facade
   * @param entityType The entity type to consume
   * @param options The consume options
   * @param entityClass The entity class
   * @param isMultiTenant If true, use propagated-entity topic without tenant ID
   */
  public ConsumeResultImpl(
      EventingFacade facade,
      String entityType,
      String tenantId,
      ConsumeOptions options,
      Class<T> entityClass,
      boolean isMultiTenant) {
    this.facade = facade;
    this.entityType = entityType;
    this.tenantId = tenantId;
    this.options = options;
    this.entityClass = entityClass;
    // Precedence: an explicit JsonUtils, else one built from the provided ObjectMapper, else the
    // shared default instance.
    this.jsonUtils = getJsonUtils(options);

    // Build subscription key
    this.subscriptionKey = buildSubscriptionKey(tenantId, entityType, isMultiTenant);

    this.topicBuilder = new TopicBuilder();
    this.isMultiTenant = isMultiTenant;

    log.debug(
        "Created ConsumeResult for entityType={}, tenantId={}, entityClass={}, isMultiTenant={},"
            + " jsonUtils={}, customObjectMapper={}",
        entityType,
        tenantId,
        entityClass.getName(),
        isMultiTenant,
        options.getJsonUtils() != null
            ? "provided"
            : (options.getObjectMapper() != null ? "from ObjectMapper" : "default"),
        options.getObjectMapper() != null);
  }

  private static JsonUtils getJsonUtils(ConsumeOptions options) {
    return options.getJsonUtils() != null
        ? options.getJsonUtils()
        : (options.getObjectMapper() != null
            ? JsonUtils.createInstance(options.getObjectMapper())
            : JsonUtils.getInstance());
  }

  /**
   * Register a handler for entity messages (create/update/delete).
   *
   * <p>This method is idempotent - calling it multiple times will not create duplicate listeners.
   * The guarantee of single registration only applies on the same instance I,e, between multiple
   * onEntity() calls on a 'consumeResult' instance and not across different instances. A
   * ConsumeResult instance can have only one entity type and can subscribe only to one kind of
   * topic. Hence on multiple calls, only the first is processed rest of the calls are ignored.
   *
   * <p>Once the handler is attached, messages will start being consumed immediately.
   *
   * <p>If called after {@link #close()}, the registration is ignored.
   *
   * @param handler Callback to process entity messages
   * @return this for chaining
   */
  @Override
  public ConsumeResult<T> onEntity(Consumer<EntityMessage<T>> handler) {
    if (closed) {
      log.warn(
          "Attempted to register entity handler after close() for entityType={}", entityType);
      return this;
    }
    // The null check and the assignment below are not atomic, so two concurrent first calls can
    // both start a consumer; only the later assignment is kept and cancelled by close().
    if (entityConsumer != null) {
      log.warn("Entity handler already registered for entityType={}", entityType);
      return this;
    }

    log.info(
        "Registering entity handler for entityType={}", entityType);

    try {
      // Build topic ID
      TopicId topicId = buildPropagatedEntityTopicId(tenantId, entityType);

      // Convert options to facade ConsumeOptions
      org.jalrenor.eventing.facade.ConsumeOptions facadeOptions = convertToFacadeOptions(options);

      // Start consumption
      entityConsumer =
          facade.consume(
              topicId,
              subscriptionKey + "-entity",
              facadeOptions,
              batch -> processEntityBatch(batch, handler));

      log.info(
          "Started entity consumer for entityType={}", entityType);
    } catch (Exception e) {
      log.error(
          "Failed to start entity consumer for entityType={}", entityType, e);
      // Consumer start failures are rethrown unchecked and leave the field null, so the
      // registration may be retried.
      throw new RuntimeException("Failed to start entity consumer: " + e.getMessage(), e);
    }

    return this;
  }

  /**
   * Register a handler for topology change messages.
   *
   * <p>This method is idempotent - calling it multiple times will not create duplicate listeners.
   *
   * <p>If {@code handler} is {@code null}, the topology subscription is skipped.
   *
   * <p>If called after {@link #close()}, the registration is ignored.
   *
   * @param handler Callback to process topology change messages
   * @return this for chaining
   */
  @Override
  public ConsumeResult<T> onTopologyChange(Consumer<TopologyChangeDetails> handler) {
    if (closed) {
      log.warn(
          "Attempted to register topology handler after close() for entityType={}", entityType);
      return this;
    }

    if (topologyConsumer != null) {
      log.warn("Topology handler already registered for entityType={}", entityType);
      return this;
    }

    // A null handler leaves topologyConsumer null, so a later call with a real handler can still
    // register.
    if (handler == null) {
      // If null topology, skip topology subscription
      log.warn("Null topology handler provided for entityType={}; skipping subscription", entityType);
      return this;
    }

    log.info("Registering topology change handler for entityType={}", entityType);

    try {
      // Build topic ID
      TopicId topicId = topicBuilder.buildTopologyTopicId();

      // Build subscription key with unique UUID for consistency with entitlement topic pattern
      // Topology topic is a single topic (not tenant-specific) so we use UUID to ensure
      // each consumer instance gets all messages. Entitlement topic uses the same pattern.
      String topologyKey = subscriptionKey + "-topology-" + UUID.randomUUID();

      // Convert options to facade ConsumeOptions
      org.jalrenor.eventing.facade.ConsumeOptions facadeOptions = convertToFacadeOptions(options);

      // Start consumption
      topologyConsumer =
          facade.consume(
              topicId,
              topologyKey,
              facadeOptions,
              batch -> processTopologyBatch(batch, handler));

      log.info("Started topology change consumer for entityType={}, subscriptionKey={}",
               entityType, topologyKey);
    } catch (Exception e) {
      log.error("Failed to start topology change consumer for entityType={}", entityType, e);
      throw new RuntimeException("Failed to start topology change consumer: " + e.getMessage(), e);
    }

    return this;
  }

  /**
   * Register a handler for entitlement change notifications.
   *
   * <p>This method is idempotent - calling it multiple times will not create duplicate listeners.
   *
   * <p>The notification passed to the handler includes:
   * <ul>
   *   <li>entitled: the entitlement flag carried by the message
   *   <li>tenantId: the tenant ID of the message
   * </ul>
   *
   * <p>Handler exceptions are caught, logged, and nacked - other notifications in the batch are
   * processed normally.
   *
   * <p><b>Important:</b> If {@code handler} is {@code null}, the entitlement subscription is
   * skipped entirely (no error is thrown). Use this for subscribers that do not need
   * entitlement notifications.
   *
   * <p>If called after {@link #close()}, the registration is ignored.
   *
   * @param handler Callback to process entitlement notifications; null skips subscription
   * @return this for chaining
   */
  @Override
  public ConsumeResult<T> onEntitlementChange(Consumer<EntitlementChangeDetails> handler) {
    if (closed) {
      log.warn("Attempted to register entitlement handler after close() for entityType={}", entityType);
      return this;
    }

    if (entitlementConsumer != null) {
      log.warn("Entitlement handler already registered for entityType={}", entityType);
      return this;
    }

    // A null handler leaves entitlementConsumer null, so a later call with a non-null handler can
    // still subscribe.
    if (handler == null) {
      // If null entitlement topic, skip entitlement topic subscription
      log.warn("Null entitlement handler provided for entityType={}; skipping subscription", entityType);
      return this;
    }

    log.info("Registering entitlement change handler for entityType={}", entityType);

    try {
      TopicId topicId = topicBuilder.buildEntitlementChangeTopicId();
      // UUID ensures each consumer instance sees all entitlement change notifications
      String entitlementKey = subscriptionKey + "-entitlement-" + UUID.randomUUID();
      org.jalrenor.eventing.facade.ConsumeOptions facadeOptions = convertToFacadeOptions(options);

      entitlementConsumer = facade.consume(
          topicId, entitlementKey, facadeOptions,
          batch -> processEntitlementBatch(batch, handler));

      log.info("Started entitlement change consumer for entityType={}, subscriptionKey={}",
                   entityType, entitlementKey);
    } catch (Exception e) {
      log.error("Failed to start entitlement change consumer for entityType={}", entityType, e);
      throw new RuntimeException("Failed to start entitlement change consumer: " + e.getMessage(), e);
    }

    return this;
  }

  /**
   * Process a batch of topology change messages.
   *
   * <p>Each message is processed independently - failures are logged and nacked, but do not stop
   * processing of other messages in the batch.
   *
   * @param batch The message batch
   * @param handler The topology change handler
   */
  private void processTopologyBatch(MessageBatch batch, Consumer<TopologyChangeDetails> handler) {
    try {
      List<Message> messages = batch.getMessages();

      if (messages.isEmpty()) {
        batch.commit();
        return;
      }

      SchemaVersion.processMessagesWithVersionCheck(
          messages,
          FederationTopic.TOPOLOGY,
          msg -> dispatchTopologyMessage(msg, handler),
          this::ackSkippedMessage,
          "topology entityType=" + entityType);
    } catch (Exception e) {
      log.error("Error processing topology change batch for entityType={}", entityType, e);
      // Don't rethrow - handled gracefully
    }
  }

  /**
   * Deserialize a topology change message and dispatch it to the handler.
   * Commits via {@code msg.getCommitFunc()} on success or nacks on failure.
   */
  private void dispatchTopologyMessage(Message msg, Consumer<TopologyChangeDetails> handler) {
    try {
      TopologyChangeDetails details = jsonUtils.readValue(msg.getPayload(), TopologyChangeDetails.class);
      handler.accept(details);
      // Commit after the handler returns, so a handler exception skips the ack and takes the nack
      // path instead.
      if (msg.getCommitFunc() != null) msg.getCommitFunc().accept(null);
    } catch (Exception e) {
      log.error("Failed to handle topology change message: key={}", msg.getKey(), e);
      if (msg.getCommitFunc() != null) {
        try {
          msg.getCommitFunc().accept(e);
        } catch (Exception nackEx) {
          log.error("Failed to nack topology change message: key={}", msg.getKey(), nackEx);
        }
      }
    }
  }

  /**
   * Process a batch of entitlement change notification messages.
   *
   * <p>Each message is processed independently - failures are logged and nacked, but do not stop
   * processing of other messages in the batch.
   *
   * @param batch The message batch
   * @param handler The entitlement change handler
   */
  private void processEntitlementBatch(MessageBatch batch, Consumer<EntitlementChangeDetails> handler) {
    try {
      List<Message> messages = batch.getMessages();

      if (messages.isEmpty()) {
        batch.commit();
        return;
      }

      SchemaVersion.processMessagesWithVersionCheck(
          messages,
          FederationTopic.ENTITLEMENT_CHANGE,
          msg -> dispatchEntitlementMessage(msg, handler),
          this::ackSkippedMessage,
          "entitlementChange entityType=" + entityType);
    } catch (Exception e) {
      log.error("Error processing entitlement change batch for entityType={}", entityType, e);
    }
  }

  /**
   * Deserialize an entitlement change message and dispatch it to the handler.
   * Commits via {@code msg.getCommitFunc()} on success or nacks on failure.
   */
  private void dispatchEntitlementMessage(Message msg, Consumer<EntitlementChangeDetails> handler) {
    try {
      var parsed = jsonUtils.readValue(msg.getPayload(), EntitlementChangeDetails.class);
      // Only the entitled flag is taken from the payload; tenantId always comes from the message
      // envelope and any tenantId in the payload is ignored.
      var details = EntitlementChangeDetails.builder()
          .entitled(parsed.isEntitled())
          .tenantId(msg.getTenantId())
          .build();
      handler.accept(details);
      if (msg.getCommitFunc() != null) msg.getCommitFunc().accept(null);
    } catch (Exception e) {
      log.error("Failed to handle entitlement change message: key={}", msg.getKey(), e);
      if (msg.getCommitFunc() != null) {
        try {
          msg.getCommitFunc().accept(e);
        } catch (Exception nackEx) {
          log.error("Failed to nack entitlement change message: key={}", msg.getKey(), nackEx);
        }
      }
    }
  }

  /**
   * Close this consume result and stop all consumers.
   *
   * After calling close(), no handlers can be registered again.
   */
  @Override
  public void close() {
    if (closed) {
      return;
    }

    log.info("Closing ConsumeResult for entityType={}", entityType);

    // Mark as closed to prevent new registrations
    closed = true;

    // Stop entity consumer
    if (entityConsumer != null) {
      try {
        entityConsumer.cancel();
      } catch (Exception e) {
        log.error(
            "Error stopping entity consumer for entityType={}", entityType, e);
      }
      entityConsumer = null;
    }

    // Stop topology consumer
    if (topologyConsumer != null) {
      try {
        topologyConsumer.cancel();
      } catch (Exception e) {
        log.error("Error stopping topology change consumer for entityType={}", entityType, e);
      }
      topologyConsumer = null;
    }

    // Stop entitlement consumer
    if (entitlementConsumer != null) {
      try {
        entitlementConsumer.cancel();
      } catch (Exception e) {
        log.error("Error stopping entitlement change consumer for entityType={}", entityType, e);
      }
      entitlementConsumer = null;
    }

    log.info("Closed ConsumeResult for entityType={}", entityType);
  }

  /**
   * Process a batch of entity messages.
   *
   * Each message is processed independently - failures are logged, but do not
   * stop processing of other messages in the batch.
   */
  private void processEntityBatch(MessageBatch batch, Consumer<EntityMessage<T>> handler) {
    try {
      List<Message> messages = batch.getMessages();

      // An empty batch is committed immediately so the consumer can advance without calling the
      // handler.
      if (messages.isEmpty()) {
        log.debug("Empty batch received for entityType={}, committing", entityType);
        batch.commit();
        return;
      }

      // Messages failing the schema version check are acked through ackSkippedMessage instead of
      // being dispatched, so they are not redelivered.
      int processed = SchemaVersion.processMessagesWithVersionCheck(
          messages,
          FederationTopic.CONSUMPTION,
          msg -> processMessageWithRetry(msg, batch, handler),
          this::ackSkippedMessage,
          "entityType=" + entityType);

      log.debug("Finished processing batch: processed={}, total={} for entityType={}",
          processed, messages.size(), entityType);
    } catch (Exception e) {
      // Exceptions are swallowed so one failing batch does not propagate into the facade's
      // consumer loop.
      log.error("Error processing entity batch for entityType={}", entityType, e);
      // Don't rethrow - handled gracefully
    }
  }

  /**
   * Ack a skipped message through the message's own commit function.
   */
  private void ackSkippedMessage(Message msg) {
    if (msg.getCommitFunc() != null) {
      try {
        // A null Throwable on the commit function means ack; a non-null one means nack, as the
        // dispatch methods use it.
        msg.getCommitFunc().accept(null);
        log.debug("Acked skipped message: key={}", msg.getKey());
      } catch (Exception e) {
        log.error("Failed to ack skipped message: key={}", msg.getKey(), e);
      }
    }
  }

  /**
   * Process a single message with retry logic using the guava-retrying Retryer.
   *
   * IMPORTANT: This method does NOT rethrow exceptions after handling. Failed messages are
   * nacked and logged, but processing continues for remaining messages in the batch. This ensures
   * that one bad message doesn't block the entire batch.
   *
   * Retry behavior:
   * - Retries configured via maxRetryAttempts, maxRetryElapsedTime, and exponential backoff
   * - Only retryable errors trigger retries (see RetryableError.isRetryable)
   * - Non-retryable errors fail immediately
   *
   * Retry Timing Strategy:
   * 
   * - maxRetryElapsedTime MUST be less than ackTimeout (critical to prevent timeout)
   * - We use 80% of ackTimeout to leave a 20% buffer for acknowledgment overhead
   * - If maxRetryElapsedTime > (ackTimeout * 0.8), it will be capped to prevent timing issues
   *
   * Exponential Backoff Strategy:
   * - Starts at initialRetryInterval and multiplies by retryBackoffMultiplier at each attempt
   * - Max wait between retries: Configurable via maxRetryInterval
   *   The exponential backoff is capped at this value to prevent excessive wait times.
   *
   * Calculation Example:
   * 
   * - If ackTimeout = 60s
   * - Then maxRetryElapsedTime = min(configured, 48s) (80% of 60s)
   * - Remaining 12s is buffer for overhead
   */
  private void processMessageWithRetry(
      Message msg, MessageBatch batch, Consumer<EntityMessage<T>> handler) {
    // Declared outside the try so each catch can nack and report the same message that was handed
    // to the handler.
    EntityMessage<T> entityMsg = null;

    try {
      // Parse message and create entity message
      entityMsg = convertToEntityMessage(msg, batch);

      // Skip non-data operations if not configured to include them
      if (!options.isIncludeNonDataMessages() && !entityMsg.getOperation().isDataOperation()) {
        log.debug(
            "Auto-acknowledging non-data message: entityId={}, operation={}",
            entityMsg.getEntityId(),
            entityMsg.getOperation());
        // Auto-acknowledge non-data messages without calling handler
        entityMsg.ack();
        // Send status message for non-data operations
        sendEntityStatus(entityMsg, STATUS_SUCCESS, null);
        return;
      }

      // The retry lambdas need an effectively final reference; entityMsg itself is reassigned and
      // stays null if parsing throws.
      final EntityMessage<T> finalEntityMsg = entityMsg;
      // Captured once before the first handler call, so the elapsed-time stop condition counts
      // handler time and backoff waits across all attempts.
      final long startTime = System.currentTimeMillis();

      // Calculate effective ack timeout and retry elapsed time
      // These are needed for the retry stop strategy
      Duration effectiveAckTimeout = calculateEffectiveAckTimeout(options);
      // This recomputes the same values convertToFacadeOptions used for the facade's ack timeout,
      // so the retry budget stays below the timeout that consumer was created with, as long as
      // options are unchanged.
      Duration effectiveMaxRetryElapsedTime =
          calculateEffectiveMaxRetryElapsedTime(options, effectiveAckTimeout);

      // Build Retryer with configurable exponential backoff
      // Starts at initialRetryInterval, multiplies by retryBackoffMultiplier at each attempt,
      // capped via maxRetryInterval
      Retryer<Void> retryer =
          RetryerBuilder.<Void>newBuilder()
              .retryIfException(t -> RetryableError.isRetryable(t))
              .withWaitStrategy(buildConfigurableExponentialWaitStrategy(options))
              .withStopStrategy(
                  attempt -> {
                    // Stop if we've exhausted max attempts
                    if (attempt.getAttemptNumber() >= options.getMaxRetryAttempts()) {
                      return true;
                    }
                    // Stop if we've exhausted the effective max retry elapsed time
                    // (calculated to ensure we don't exceed ackTimeout)
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    return elapsedTime >= effectiveMaxRetryElapsedTime.toMillis();
                  })
              .withRetryListener(
                  new RetryListener() {
                    @Override
                    public <V> void onRetry(Attempt<V> attempt) {
                      if (attempt.hasException()) {
                        log.debug(
                            "Retry attempt {} for entity {}: {}",
                            attempt.getAttemptNumber(),
                            finalEntityMsg.getEntityId(),
                            attempt.getExceptionCause().getMessage());
                      }
                    }
                  })
              .build();

      // Execute handler with retry logic
      retryer.call(
          () -> {
            // Call handler - throws exception on error for the Retryer to catch and retry
            handler.accept(finalEntityMsg);
            return null;
          });

      // Acknowledge successful processing
      entityMsg.ack();
      log.debug("Successfully processed entity message: entityId={}", entityMsg.getEntityId());
      sendEntityStatus(entityMsg, STATUS_SUCCESS, null);

    } catch (ExecutionException e) {
      // Extract root cause exception
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      log.error(
          "Error processing entity message for entityType={} after retries: {}",
          entityType,
          cause.getMessage(),
          cause);
      // Nack with the full cause chain
      if (entityMsg != null) {
        sendEntityStatus(entityMsg, STATUS_FAILURE, ErrorCauseExtractor.extractRootCause(cause));
        entityMsg.nack(new Exception(cause));
      }
      // Don't rethrow - message processing failed but we've handled it gracefully
   
    } catch (RetryException e) {
      // Retries exhausted (max attempts or elapsed time), extract root cause exception
      Throwable cause =
          e.getLastFailedAttempt().hasException()
              ? e.getLastFailedAttempt().getExceptionCause()
              : e;
      log.warn(
          "Retries exhausted for entity message (entityType={}, attempts={}): {}",
          entityType,
          e.getNumberOfFailedAttempts(),
          cause.getMessage());

      // Nack the message with the full cause chain
      if (entityMsg != null) {
        sendEntityStatus(entityMsg, STATUS_FAILURE, ErrorCauseExtractor.extractRootCause(cause));
        entityMsg.nack(new Exception(cause));
      }
      // Don't rethrow - message processing failed but we've handled it gracefully
      // Continue processing remaining messages in the batch

    } catch (Exception e) {
      // Other unexpected exceptions
      log.error(
          "Unexpected error processing entity message for entityType={}: {}",
          entityType,
          e.getMessage(),
          e);

      // Nack on unexpected errors
      if (entityMsg != null) {
        sendEntityStatus(entityMsg, STATUS_FAILURE, ErrorCauseExtractor.extractRootCause(e));
        entityMsg.nack(e);
      } else if (msg.getCommitFunc() != null) {
        // The payload could not be parsed: nack the raw message so it is not redelivered
        try {
          msg.getCommitFunc().accept(e);
        } catch (Exception nackEx) {
          log.error("Failed to nack unreadable entity message: key={}", msg.getKey(), nackEx);
        }
      }
    }
  }

  /**
   * ConsumptionTopicEvent wrapper format for propagated topics.
   *
   * <p>Messages are wrapped in {@code {"federated_entity": {...}}}.
   */
  static class ConsumptionTopicEvent {
    /**
     * Payloads must be wrapped in a top-level federated_entity field to parse as a
     * ConsumptionTopicEvent.
     */
    @JsonProperty("federated_entity")
    public FederatedEntity federatedEntity;
  }

  /**
   * Convert a Message to an EntityMessage.
   */
  private EntityMessage<T> convertToEntityMessage(Message msg, MessageBatch batch)
      throws Exception {

    // Parse ConsumptionTopicEvent wrapper format
    ConsumptionTopicEvent event =
        jsonUtils.readValue(msg.getPayload(), ConsumptionTopicEvent.class);

    // Create entity message
    return new EntityMessageImpl<>(msg, event, batch, entityClass, jsonUtils, tenantId, isMultiTenant);
  }

  /**
   * Send entity status back to source JPD.
   *
   * <p>Sends a status message to the entity status topic for the source JPD.
   *
   * @param entityMsg The entity message being acknowledged
   * @param status Entity status (SUCCESS or FAILURE)
   * @param errorMessage Optional error message for failures
   */
  private void sendEntityStatus(EntityMessage<?> entityMsg, String status, String errorMessage) {
    try {
      String sourceJpdId = entityMsg.getSourceJPD();

      EntityStatusMessage statusMsg =
          EntityStatusMessage.builder()
              .entityId(entityMsg.getEntityId())
              .entityType(entityType)
              .status(status)
              .message(errorMessage)
              .timestamp(Instant.now())
              .updatedTimestamp(entityMsg.getUpdatedTimestamp())
              .sourceJpdId(sourceJpdId)
              .fullSyncJobId(entityMsg.getFullSyncJobId())
              .build();

      // Serialize to bytes
      byte[] payload = INTERNAL_MAPPER.writeValueAsBytes(statusMsg);

      // Build topic ID for entity status
      TopicId statusTopicId = buildEntityStatusTopicId(tenantId, sourceJpdId);

      // Create message and publish
      Message statusMessage =
          Message.builder()
              .key(entityMsg.getEntityId())
              .payload(payload)
              .payloadVersion(1)
              .timestamp(Instant.now())
              .headers(SchemaVersion.addVersionHeader(new HashMap<>(), FederationTopic.ENTITY_STATUS))
              .tenantId(entityMsg.getTenantId())
              .build();

      // Status goes to a topic chosen by tenant and source JPD, so each source receives only its
      // own entities' outcomes.
      facade.produce(List.of(statusMessage), statusTopicId);

      log.debug(
          "Sent entity status: entityId={}, status={}, sourceJpd={}, topic={}",
          entityMsg.getEntityId(),
          status,
          sourceJpdId,
          statusTopicId.getName());

    } catch (Exception e) {
      // Log but don't throw - status alert failure shouldn't break message processing
      log.error(
          "Failed to send entity status for entityId={}: {}",
          entityMsg.getEntityId(),
          e.getMessage(),
          e);
    }
  }

  /**
   * Build topic ID for propagated entity topic for a tenant and entity type.
   */
  private TopicId buildPropagatedEntityTopicId(String tenantId, String entityType) {
    return topicBuilder.buildPropagatedEntityTopicId(tenantId, entityType);
  }

  /**
   * Build topic ID for entity status topic for a tenant and source JPD.
   */
  private TopicId buildEntityStatusTopicId(String tenantId, String sourceJpdId) {
    return topicBuilder.buildEntityStatusTopicId(tenantId, sourceJpdId);
  }

  private String buildSubscriptionKey(String tenantId, String entityType, boolean isMultiTenant) {
    // In multi-tenant mode tenantId is ignored and all instances for an entity type share one
    // consumer group.
    if (isMultiTenant) {
      // Multi-tenant mode: single shared consumer group for all source tenants
      // Use entity type with a fixed suffix as subscription key
      return entityType + "_multitenant_consumer_group";
    }
    // A null or empty tenantId yields a key of just the entity type, with no leading dot.
    if (tenantId != null && !tenantId.isEmpty()) {
      return tenantId + "." + entityType;
    } else {
      return entityType;
    }
  }

  private org.jalrenor.eventing.facade.ConsumeOptions convertToFacadeOptions(ConsumeOptions options) {
    // Auto-calculate ackTimeout if not explicitly set
    Duration effectiveAckTimeout = calculateEffectiveAckTimeout(options);

    long ackTimeoutMs = effectiveAckTimeout.toMillis();
    if (options.getAckTimeout() == null) {
      log.debug("Auto-calculated ack timeout: {}ms (based on retry config)", ackTimeoutMs);
    } else {
      log.debug("Using configured ack timeout: {}ms", ackTimeoutMs);
    }

    // Log if maxRetryElapsedTime was capped (for debugging/visibility)
    logIfMaxRetryElapsedTimeModified(options, effectiveAckTimeout);

    org.jalrenor.eventing.facade.ConsumeOptions facadeOptions =
        org.jalrenor.eventing.facade.ConsumeOptions.defaults();
    // The narrowing cast to int wraps for timeouts above about 24.8 days of milliseconds.
    facadeOptions.setAckTimeoutMs((int) ackTimeoutMs);

    // New subscriptions start at LATEST, so messages published before the first subscription on a
    // key are not delivered.
    facadeOptions.setInitialPosition(InitialPosition.LATEST);
    facadeOptions.setMaxBatchSize(options.getMaxBatchSize());
    facadeOptions.setErrorRetryDelayMs((int) options.getErrorRetryDelay().toMillis());

    if (isMultiTenant) {
      log.info("Multi-tenant consumption enabled - using topics without tenant IDs");
    }

    return facadeOptions;
  }

  /**
   * Calculate the effective ack timeout.
   *
   * <p>Uses the configured ackTimeout if set and non-zero. Otherwise estimates it from
   * maxRetryAttempts, initial interval, multiplier, and maxRetryInterval, with a minimum of 30s.
   *
   * <ul>
   *   <li>Based on configured exponential backoff: initial interval, multiplier, and max interval</li>
   *   <li>The exponential backoff respects maxRetryInterval (caps at that value)</li>
   *   <li>12/10 multiplier adds 20% buffer, matching our 80% cap in calculateEffectiveMaxRetryElapsedTime()</li>
   * </ul>
   *
   * @return the effective ack timeout
   */
  private static Duration calculateEffectiveAckTimeout(ConsumeOptions options) {
    // Use explicitly configured value if set
    if (options.getAckTimeout() != null && !options.getAckTimeout().isZero()) {
      return options.getAckTimeout();
    }
    
    // No retries configured, use a reasonable default
    if (options.getMaxRetryAttempts() <= 0) {
      // With zero or negative attempts no backoff is summed, so the same 30s floor used below is
      // returned directly.
      return Duration.ofSeconds(30);
    }
    
    // Calculate based on retry configuration
    Duration totalTime = Duration.ofSeconds(5); // Base overhead for message processing
    Duration currentInterval = options.getInitialRetryInterval();
    Duration maxInterval = options.getMaxRetryInterval();
    // Flooring the multiplier at 1.0 keeps this estimate consistent with the wait strategy, which
    // applies the same floor.
    double multiplier = Math.max(1.0, options.getRetryBackoffMultiplier());
    
    // Sum up all retry intervals (respecting max interval cap)
    for (int i = 0; i < options.getMaxRetryAttempts(); i++) {
      totalTime = totalTime.plus(currentInterval);
      // Multiply but cap at maxRetryInterval
      currentInterval = Duration.ofMillis((long)(currentInterval.toMillis() * multiplier));
      if (currentInterval.compareTo(maxInterval) > 0) {
        currentInterval = maxInterval;
      }
    }
    
    // Add 20% buffer for actual processing time (12/10 multiplier, matching 80% cap in calculateEffectiveMaxRetryElapsedTime)
    // This ensures ackTimeout > maxRetryElapsedTime with enough margin
    totalTime = totalTime.multipliedBy(12).dividedBy(10);
    
    // Minimum ack timeout (for very short retry configs)
    return totalTime.compareTo(Duration.ofSeconds(30)) < 0 ? Duration.ofSeconds(30) : totalTime;
  }

  /**
   * Calculate the effective maxRetryElapsedTime ensuring it's < ackTimeout.
   *
   * @param options Consume options with configured values
   * @param effectiveAckTimeout The calculated effective ackTimeout
   * @return The effective maxRetryElapsedTime to use
   */
  private static Duration calculateEffectiveMaxRetryElapsedTime(
      ConsumeOptions options, Duration effectiveAckTimeout) {
    // Cap at 80% of ackTimeout to leave 20% buffer for message processing overhead
    Duration maxAllowedRetryTime = effectiveAckTimeout.multipliedBy(8).dividedBy(10);
    return options.getMaxRetryElapsedTime().compareTo(maxAllowedRetryTime) < 0
        ? options.getMaxRetryElapsedTime()
        : maxAllowedRetryTime;
  }

  /** Log debug message if maxRetryElapsedTime was capped for visibility. */
  private static void logIfMaxRetryElapsedTimeModified(
      ConsumeOptions options, Duration effectiveAckTimeout) {
    Duration effectiveMaxRetryElapsedTime =
        calculateEffectiveMaxRetryElapsedTime(options, effectiveAckTimeout);
    // Compared in millis so only a real reduction is logged; equal values do not trigger the
    // message.
    if (effectiveMaxRetryElapsedTime.toMillis() < options.getMaxRetryElapsedTime().toMillis()) {
      log.debug(
          "Retry elapsed time capped at {}ms (80% of ackTimeout={}ms) to prevent timeout. "
              + "Configured maxRetryElapsedTime={}ms will not be fully used. "
              + "Consider increasing ackTimeout or reducing maxRetryElapsedTime/maxRetryInterval.",
          effectiveMaxRetryElapsedTime.toMillis(),
          effectiveAckTimeout.toMillis(),
          options.getMaxRetryElapsedTime().toMillis());
    }
  }

  /**
   * Build a WaitStrategy from options, flooring the multiplier at 1.0.
   *
   * <p>The wait starts at initialRetryInterval and grows by the multiplier per attempt,
   * capped at maxRetryInterval (which is never below initialRetryInterval).
   *
   * @param options Consume options
   * @return A wait strategy that respects configured exponential backoff, initial interval, and max interval
   */
  static WaitStrategy buildConfigurableExponentialWaitStrategy(ConsumeOptions options) {
    double rawMultiplier = options.getRetryBackoffMultiplier();
    // Multipliers below 1.0, including zero and negatives, are floored to 1.0 so waits never
    // shrink between attempts.
    double multiplier = rawMultiplier < 1.0 ? 1.0 : rawMultiplier;
    long initialMs = Math.max(0L, options.getInitialRetryInterval().toMillis());
    // maxMs is never below initialMs, so a max interval configured smaller than the initial one
    // yields a constant wait of initialMs.
    long maxMs = Math.max(initialMs, options.getMaxRetryInterval().toMillis());

    // Wait before retry N is initialMs * multiplier^(N-1), capped at maxMs. Example: initial
    // 1000ms, multiplier 2.0, max 5000ms gives 1000, 2000, 4000, 5000, 5000. Infinite or NaN
    // products (huge exponents) also fall back to maxMs, so the cast to long never sees a
    // non-finite value.
    return attempt -> {
      long attemptNumber = attempt.getAttemptNumber();
      // Attempt numbers start at 1, so the first wait uses exponent 0 and equals initialMs; the
      // floor at 0 guards against a zero attempt number.
      double exponent = Math.max(0L, attemptNumber - 1L);
      double waitMs = initialMs * Math.pow(multiplier, exponent);
      if (waitMs > maxMs || Double.isInfinite(waitMs) || Double.isNaN(waitMs)) {
        return maxMs;
      }
      return (long) waitMs;
    };
  }
}
