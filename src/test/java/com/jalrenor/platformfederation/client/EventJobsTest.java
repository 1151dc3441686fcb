/*
 * Runs the client end to end against a StandInFixture started once for the class, with the meta
 * tenant enabled, plus a broker REST client on the fixture's /jfbus endpoint. Each test builds its
 * own client, publishes raw JSON through the broker and checks what reaches its handlers or what
 * the client writes to other topics. Each client is closed in finally, except in the close test.
 * Reads start from the earliest position, and waits are capped at 10 seconds.
 */
package com.jalrenor.platformfederation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.platformfederation.client.clienttypes.EntitlementChangeDetails;
import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntitiesBatch;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntity;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntityType;
import com.jalrenor.platformfederation.client.clienttypes.TopologyChangeDetails;
import com.jalrenor.platformfederation.client.exception.PlatformFederationClientException;
import com.jalrenor.platformfederation.client.options.ReadinessOptions;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.eventing.consume.InitialPosition;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.TopicId;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestClient;

/** Consuming, notices, full sync and produce, through the client and the stand-in's broker. */
class EventJobsTest {
    /**
     * Shared by all tests. Each test uses its own entity type, so one test's topics never hold
     * another test's messages.
     */
    private static StandInFixture fixture;
    private static JfbusBrokerRestClient broker;

    @BeforeAll
    static void start() throws Exception {
        // Enables the meta tenant with ID "meta", which the multi-tenant test relies on.
        fixture = new StandInFixture("metaTenantEnabled=true", "metaTenantId=meta");
        // Publishes and reads raw messages directly, bypassing the client, so the tests can feed
        // it input and inspect its output.
        broker = new JfbusBrokerRestClient(RestClient.create("http://localhost:" + fixture.standIn.httpPort() + "/jfbus"));
    }

    @AfterAll
    static void stop() throws Exception {
        fixture.close();
    }

    static TopicId topic(String namespace, String name) {
        return TopicId.builder().namespace(namespace).name(name).build();
    }

    /**
     * Sends one UTF-8 message with a key but no tenant ID. The tests that need a tenant build the
     * message inline instead.
     */
    static void publish(TopicId topic, String key, String json) {
        broker.publish(topic, List.of(Message.builder().key(key).payload(json.getBytes(StandardCharsets.UTF_8)).build()));
    }

    /**
     * Builds an entity event whose data is the Base64 of a one-field JSON object, so the handler
     * should see a map with name nginx. Its sourceJpdId of jpd-1 determines the status topic read
     * later. id and operation are inserted without escaping, so they must not contain quotes.
     */
    static String entityEvent(String id, String operation) {
        String data = java.util.Base64.getEncoder().encodeToString("{\"name\":\"nginx\"}".getBytes(StandardCharsets.UTF_8));
        return "{\"federated_entity\":{\"id\":\"" + id + "\",\"data\":\"" + data + "\",\"operation\":\"" + operation
                + "\",\"sourceJpdId\":\"jpd-1\",\"last_modified\":42}}";
    }

    /** Reads a whole topic from its start. */
    static List<Map> read(TopicId topic) {
        // A new reader name on each call starts from EARLIEST, so every read returns the whole
        // topic, up to 1000 messages, each parsed as a Map.
        return broker.fetch(topic, "reader-" + System.nanoTime(), InitialPosition.EARLIEST, 1000).stream()
                .map(m -> JsonUtils.getInstance().readValue(m.getPayload(), Map.class)).toList();
    }

    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Uses nanoTime so the 10-second deadline is not affected by wall-clock changes. It checks
        // every 50 ms and fails the test once the deadline passes.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    @Test
    void consumedEventReachesHandlerIsCommittedAndReportsSuccess() throws Exception {
        PlatformFederationClient client = fixture.builder().create();
        BlockingQueue<EntityMessage<Map>> received = new LinkedBlockingQueue<>();
        try {
            // The handler only queues the message and never calls ack, yet the test expects a
            // success status, so returning normally is enough.
            client.consumeEntityEvents(Map.class, "docker", received::add);
            publish(topic("platformfed", "svc.docker.consumption"), "e1", entityEvent("e1", "CREATE"));

            EntityMessage<Map> message = received.poll(10, TimeUnit.SECONDS);
            assertEquals("e1", message.getEntityId());
            assertEquals(Map.of("name", "nginx"), message.getEntity());
            TopicId statusTopic = topic("platformfed", "jpd-1.entity-status");
            // The status is written asynchronously, so the test waits until the topic holds
            // something before checking its first entry.
            await(() -> !read(statusTopic).isEmpty());
            assertEquals("success", read(statusTopic).get(0).get("status"));
            // Fetching under the client's own reader name, which joins the default tenant ID,
            // service name and entity type, returns nothing. This shows the consumed message was
            // committed.
            assertTrue(broker.fetch(topic("platformfed", "svc.docker.consumption"),
                    "default-tenant-id.svc.docker-entity", InitialPosition.EARLIEST, 10).isEmpty());
        } finally {
            client.close();
        }
    }

    @Test
    void stoppedConsumerNoLongerReceivesEvents() throws Exception {
        PlatformFederationClient client = fixture.builder().create();
        BlockingQueue<EntityMessage<Map>> received = new LinkedBlockingQueue<>();
        TopicId topic = topic("platformfed", "svc.helm.consumption");
        try {
            client.consumeEntityEvents(Map.class, "helm", received::add);
            publish(topic, "h1", entityEvent("h1", "CREATE"));
            assertEquals("h1", received.poll(10, TimeUnit.SECONDS).getEntityId());

            client.stopConsumer("helm");
            publish(topic, "h2", entityEvent("h2", "CREATE"));
            // A 1-second empty poll after stopConsumer shows the second event is no longer
            // delivered.
            assertNull(received.poll(1, TimeUnit.SECONDS));
        } finally {
            client.close();
        }
    }

    @Test
    void deliversTopologyAndEntitlementNotices() throws Exception {
        PlatformFederationClient client = fixture.builder().create();
        BlockingQueue<TopologyChangeDetails> topology = new LinkedBlockingQueue<>();
        BlockingQueue<EntitlementChangeDetails> entitlement = new LinkedBlockingQueue<>();
        try {
            client.consumeEntityEvents(Map.class, "npm", m -> { })
                    .onTopologyChange(topology::add)
                    .onEntitlementChange(entitlement::add);
            // The topology payload's fields land in the details map as they arrived, so jpds comes
            // back as a list.
            publish(topic("platformfed", "topology"), "t1", "{\"jpds\":[\"jpd-1\",\"jpd-2\"]}");
            // The payload's tenantId says "ignored" while the message itself carries t7. The
            // assertion below expects t7, so the message's tenant takes precedence.
            broker.publish(topic("platformfed", "entitlementChange"), List.of(Message.builder().key("n1")
                    .tenantId("t7").payload("{\"entitled\":false,\"tenantId\":\"ignored\"}".getBytes(StandardCharsets.UTF_8)).build()));

            assertEquals(List.of("jpd-1", "jpd-2"), topology.poll(10, TimeUnit.SECONDS).getDetails().get("jpds"));
            EntitlementChangeDetails notice = entitlement.poll(10, TimeUnit.SECONDS);
            assertFalse(notice.isEntitled());
            assertEquals("t7", notice.getTenantId());
        } finally {
            client.close();
        }
    }

    @Test
    void multiTenantConsumeRunsOnlyForTheMetaTenant() throws Exception {
        // Three clients are used: one whose tenant matches the meta tenant, one with another
        // tenant, and one without a tenant provider.
        PlatformFederationClient metaClient = fixture.builder().tenantProvider(StandInFixture.tenant("meta")).create();
        PlatformFederationClient otherClient = fixture.builder().tenantProvider(StandInFixture.tenant("other")).create();
        PlatformFederationClient singleTenantClient = fixture.builder().create();
        BlockingQueue<EntityMessage<Map>> received = new LinkedBlockingQueue<>();
        try {
            // Multi-tenant consume must be refused both for a non-meta tenant and when no tenant
            // provider is set.
            assertThrows(PlatformFederationClientException.class,
                    () -> otherClient.consumeEntityEventsMT(Map.class, "maven", received::add));
            assertThrows(PlatformFederationClientException.class,
                    () -> singleTenantClient.consumeEntityEventsMT(Map.class, "maven", received::add));

            metaClient.consumeEntityEventsMT(Map.class, "maven", received::add);
            // The tenant ID travels on the message, and getTenantId is expected to return it to
            // the handler.
            broker.publish(topic("platformfed", "svc.maven.consumption"), List.of(Message.builder().key("m1")
                    .tenantId("t7").payload(entityEvent("m1", "UPDATE").getBytes(StandardCharsets.UTF_8)).build()));
            EntityMessage<Map> message = received.poll(10, TimeUnit.SECONDS);
            assertEquals("m1", message.getEntityId());
            assertEquals("t7", message.getTenantId());
        } finally {
            metaClient.close();
            otherClient.close();
            singleTenantClient.close();
        }
    }

    @Test
    void fullSyncIsAnsweredOnTheTargetTopicWithMarkers() throws Exception {
        PlatformFederationClient client = fixture.builder().create();
        TopicId target = topic("platformfed", "svc.go.fullsync");
        try {
            client.<Map<String, String>>registerFullSyncHandler("go", () -> Stream.of(SyncEntitiesBatch.<Map<String, String>>builder()
                    .entities(List.of(SyncEntity.<Map<String, String>>builder().id("g1").entity(Map.of("name", "gin"))
                            .messageType(SyncEntityType.DATA).build()))
                    .build()));
            // The control message asks for a full sync of svc.go into the target topic, for job-1
            // and target jpd-2.
            publish(topic("platformfed", "control"), "fs1", "{\"controlMessageType\":\"FullSync\",\"entityType\":\"svc.go\","
                    + "\"targetTopicName\":\"svc.go.fullsync\",\"fullSyncJobId\":\"job-1\",\"targetJpds\":[\"jpd-2\"]}");

            // Three entries are expected: a start marker, one SYNC entry for the single DATA
            // entity, and an end marker.
            await(() -> read(target).size() == 3);
            List<?> operations = read(target).stream()
                    .map(m -> ((Map<?, ?>) m.get("FederatedEntity")).get("operation")).toList();
            assertEquals(List.of("FULL_SYNC_START", "SYNC", "FULL_SYNC_END"), operations);
            // Index 1 is the SYNC entry, which carries the target list copied from the control
            // message.
            assertEquals(List.of("jpd-2"), read(target).get(1).get("targetJPDs"));
        } finally {
            client.close();
        }
    }

    @Test
    void producedMessagesArePublished() throws Exception {
        PlatformFederationClient client = fixture.builder().create();
        try {
            // The topic is read right after this call with no wait, so produce is expected to
            // finish publishing before it returns, to a topic whose namespace is svc and whose
            // name is the entity type.
            client.produce(List.of(org.jalrenor.eventing.messagebus.EntityMessage.<Map<String, String>>builder()
                    .entityId("p1").operation("CREATE").entity(Map.of("name", "redis")).updatedTimestamp(7).build()), "pypi");
            List<Map> published = read(topic("svc", "pypi"));
            assertEquals(1, published.size());
            assertEquals("p1", published.get(0).get("entityId"));
            assertEquals(Map.of("name", "redis"), published.get(0).get("entity"));
        } finally {
            client.close();
        }
    }

    @Test
    void closeStopsConsumersAndTheClients() throws Exception {
        PlatformFederationClient client = fixture.builder().create();
        BlockingQueue<EntityMessage<Map>> received = new LinkedBlockingQueue<>();
        client.consumeEntityEvents(Map.class, "cargo", received::add);
        // Readiness is confirmed before close so that the false result below can only come from
        // closing.
        assertTrue(client.isReady());

        client.close();
        publish(topic("platformfed", "svc.cargo.consumption"), "c1", entityEvent("c1", "CREATE"));
        assertNull(received.poll(1, TimeUnit.SECONDS));
        // With 0 retry attempts, the check after close fails at once instead of backing off.
        assertFalse(client.isReady(ReadinessOptions.builder().maxRetryAttempts(0).build()));
        assertThrows(PlatformFederationClientException.class, () -> client.isSource("cargo"));
    }
}
