/*
 * Entry point for federated entity events. The two consume methods, in single-tenant and
 * multi-tenant form, start a consumer for an entity type and return a ConsumeResult for adding
 * handlers. A full-sync handler supplies a fresh stream of batches, produce publishes message-bus
 * entity messages with or without publish options, and the query methods report roles and
 * readiness. Per EventJobsTest, close stops all consumers, and later role queries throw.
 */
package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntitiesBatch;
import com.jalrenor.platformfederation.client.options.ConsumeOptions;
import com.jalrenor.platformfederation.client.options.FullSyncOptions;
import com.jalrenor.platformfederation.client.options.ReadinessOptions;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jalrenor.eventing.facade.PublishOptions;

/**
 * Platform Federation client, made by {@link PlatformFederationClientBuilderImpl#newBuilder()}.
 */
public interface PlatformFederationClient {

    <T> ConsumeResult<T> consumeEntityEvents(Class<T> entityClass, String entityType, Consumer<EntityMessage<T>> handler, ConsumeOptions... options);

    <T> ConsumeResult<T> consumeEntityEventsMT(Class<T> entityClass, String entityType, Consumer<EntityMessage<T>> handler, ConsumeOptions... options);

    /**
     * Keyed only by entity type. EventJobsTest expects no further events to reach that type's
     * handler after this call.
     */
    void stopConsumer(String entityType);

    <T> void registerFullSyncHandler(String entityType, Supplier<Stream<SyncEntitiesBatch<T>>> handler, FullSyncOptions... options);

    <T> void produce(List<org.jalrenor.eventing.messagebus.EntityMessage<T>> messages, String entityType) throws Exception;

    <T> void produce(List<org.jalrenor.eventing.messagebus.EntityMessage<T>> messages, String entityType, PublishOptions publishOptions) throws Exception;

    /**
     * EventJobsTest expects PlatformFederationClientException when this is called after close.
     */
    boolean isSource(String entityType);

    boolean isTarget(String entityType);

    /**
     * EventJobsTest expects true on a live client and false after close when maxRetryAttempts is
     * 0.
     */
    boolean isReady(ReadinessOptions... options);

    void close();
}
