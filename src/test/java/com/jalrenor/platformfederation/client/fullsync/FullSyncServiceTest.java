/*
 * Drives FullSyncService through RecordingFacade. Registering a handler for "svc.docker"
 * subscribes a consumer on the "control" topic. Delivering a FullSync control message there runs
 * the handler and publishes to the request's target topic "out". REQUEST is a JSON template whose
 * %s is the control message type; it also names the entity type, the target topic, the job id and
 * the metadata a=1, b=2. The tests cover markers, metadata merging, ignored control messages, and
 * registering again after a failed consume.
 */
package com.jalrenor.platformfederation.client.fullsync;

import static com.jalrenor.platformfederation.client.RecordingFacade.ACK;
import static com.jalrenor.platformfederation.client.RecordingFacade.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.platformfederation.client.RecordingFacade;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntitiesBatch;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntity;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntityType;
import com.jalrenor.platformfederation.client.options.FullSyncOptions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.eventing.facade.Cancellable;
import org.jalrenor.eventing.facade.ConsumeOptions;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.MessageBatch;
import org.jalrenor.eventing.facade.TopicId;
import org.junit.jupiter.api.Test;

class FullSyncServiceTest {
    private static final String REQUEST = "{\"controlMessageType\":\"%s\",\"entityType\":\"svc.docker\",\"targetTopicName\":\"out\","
            + "\"fullSyncJobId\":\"job-1\",\"metadata\":{\"a\":\"1\",\"b\":\"2\"}}";

    private final RecordingFacade facade = new RecordingFacade();

    @SafeVarargs
    private void register(SyncEntity<String>... entities) {
        // The handler yields an empty batch, then the given entities; the empty batch shows that
        // batches with no entities publish nothing.
        new FullSyncService(facade, null, "st")
                .registerFullSyncHandler("svc.docker", () -> Stream.of(
                        SyncEntitiesBatch.<String>builder().entities(List.of()).build(),
                        SyncEntitiesBatch.<String>builder().entities(List.of(entities)).build()), FullSyncOptions.defaults());
    }

    private static SyncEntity<String> entity(String id, SyncEntityType type, Map<String, String> metadata) {
        return SyncEntity.<String>builder().id(id).entity("e-" + id).messageType(type).metadata(metadata).build();
    }

    /** The produced messages' federated entities, in order. */
    private List<Map> published() {
        // Reads each payload produced on "out" as JSON and takes its "FederatedEntity" object;
        // this fails with a NullPointerException when nothing was produced.
        return facade.produced.get("out").stream()
                .map(m -> (Map) JsonUtils.getInstance().readValue(m.getPayload(), Map.class).get("FederatedEntity"))
                .toList();
    }

    @Test
    void markersAreAddedWhenTheHandlerSendsNoneAndMetadataIsMerged() {
        register(entity("d1", SyncEntityType.DATA, Map.of("b", "3")));
        // Index 0 is the outcome of the only control message, so ACK here means the request was
        // committed.
        assertEquals(ACK, facade.deliver("control", message(String.format(REQUEST, "FullSync")))[0]);

        List<Map> published = published();
        // The handler sent no markers, so START and END are added around the single data entity.
        assertEquals(List.of("FULL_SYNC_START", "SYNC", "FULL_SYNC_END"), published.stream().map(e -> e.get("operation")).toList());
        // START carries the request metadata a=1, b=2 unchanged.
        assertEquals(Map.of("a", "1", "b", "2"), published.get(0).get("metadata"));
        // The entity's b=3 overrides the request's b=2, giving a=1, b=3.
        assertEquals(Map.of("a", "1", "b", "3"), published.get(1).get("metadata"));
        assertEquals("job-1", published.get(2).get("full_sync_job_id"));
    }

    @Test
    void handlersOwnMarkersAreNotRepeated() {
        // The handler supplies its own START and END; the middle entity has a null type yet is
        // still published as SYNC.
        register(entity("s", SyncEntityType.START, null), entity("d1", null, null), entity("e", SyncEntityType.END, null));
        facade.deliver("control", message(String.format(REQUEST, "FullSync")));

        List<Map> published = published();
        assertEquals(List.of("s", "d1", "e"), published.stream().map(e -> e.get("id")).toList());
        assertEquals(List.of("FULL_SYNC_START", "SYNC", "FULL_SYNC_END"), published.stream().map(e -> e.get("operation")).toList());
    }

    @Test
    void otherControlMessagesAreCommittedWithoutSync() {
        register(entity("d1", SyncEntityType.DATA, null));
        // Pause is not a FullSync, and the second FullSync names svc.npm, which has no handler;
        // both are acked and nothing reaches "out".
        Object[] outcome = facade.deliver("control", message(String.format(REQUEST, "Pause")),
                message(String.format(REQUEST, "FullSync").replace("svc.docker", "svc.npm")));
        assertEquals(List.of(ACK, ACK), List.of(outcome));
        assertNull(facade.produced.get("out"));
    }

    @Test
    void aRegistrationWhoseControlConsumerFailedToStartCanBeMadeAgain() {
        AtomicBoolean brokerDown = new AtomicBoolean(true);
        FullSyncService service = new FullSyncService(new EventingFacade() {
            @Override
            public Cancellable consume(TopicId topic, String subscriptionKey, ConsumeOptions options, Consumer<MessageBatch> batchHandler) {
                // getAndSet makes only the first consume call throw.
                if (brokerDown.getAndSet(false)) {
                    throw new IllegalStateException("broker down");
                }
                return facade.consume(topic, subscriptionKey, options, batchHandler);
            }

            @Override
            public void produce(List<Message> messages, TopicId topic) {
                facade.produce(messages, topic);
            }
        }, null, "st");
        Supplier<Stream<SyncEntitiesBatch<String>>> handler =
                () -> Stream.of(SyncEntitiesBatch.<String>builder().entities(List.of(entity("d1", SyncEntityType.DATA, null))).build());

        // The first registration fails when consume throws; the second must still be accepted for
        // the same entity type.
        assertThrows(RuntimeException.class, () -> service.registerFullSyncHandler("svc.docker", handler, FullSyncOptions.defaults()));
        service.registerFullSyncHandler("svc.docker", handler, FullSyncOptions.defaults());
        assertEquals(ACK, facade.deliver("control", message(String.format(REQUEST, "FullSync")))[0]);
        // Three messages: the added START, d1 and the added END.
        assertEquals(3, published().size());
    }
}
