package com.jalrenor.platformfederation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
    private static StandInFixture fixture;
    private static JfbusBrokerRestClient broker;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture("metaTenantEnabled=true", "metaTenantId=meta");
        broker = new JfbusBrokerRestClient(RestClient.create("http://localhost:" + fixture.standIn.httpPort() + "/jfbus"));
    }

    @AfterAll
    static void stop() throws Exception {
        fixture.close();
    }

    static TopicId topic(String namespace, String name) {
        return TopicId.builder().namespace(namespace).name(name).build();
    }

    static void publish(TopicId topic, String key, String json) {
        broker.publish(topic, List.of(Message.builder().key(key).payload(json.getBytes(StandardCharsets.UTF_8)).build()));
    }

    static String entityEvent(String id, String operation) {
        String data = java.util.Base64.getEncoder().encodeToString("{\"name\":\"nginx\"}".getBytes(StandardCharsets.UTF_8));
        return "{\"federated_entity\":{\"id\":\"" + id + "\",\"data\":\"" + data + "\",\"operation\":\"" + operation
                + "\",\"sourceJpdId\":\"jpd-1\",\"last_modified\":42}}";
    }

    /** Reads a whole topic from its start. */
    static List<Map> read(TopicId topic) {
        return broker.fetch(topic, "reader-" + System.nanoTime(), InitialPosition.EARLIEST, 1000).stream()
                .map(m -> JsonUtils.getInstance().readValue(m.getPayload(), Map.class)).toList();
    }

    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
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
            client.consumeEntityEvents(Map.class, "docker", received::add);
            publish(topic("platformfed", "svc.docker.consumption"), "e1", entityEvent("e1", "CREATE"));

            EntityMessage<Map> message = received.poll(10, TimeUnit.SECONDS);
            assertEquals("e1", message.getEntityId());
            assertEquals(Map.of("name", "nginx"), message.getEntity());
            TopicId statusTopic = topic("platformfed", "jpd-1.entity-status");
            await(() -> !read(statusTopic).isEmpty());
            assertEquals("success", read(statusTopic).get(0).get("status"));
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
            assertNull(received.poll(1, TimeUnit.SECONDS));
        } finally {
            client.close();
        }
    }
}
