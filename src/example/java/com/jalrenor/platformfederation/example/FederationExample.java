/*
 * Builds a client with fixed service, node and token settings, prints readiness and the source and
 * target roles for one entity type, then registers a full-sync handler that streams two batches of
 * image entities. It starts a consumer whose entity, topology and entitlement handlers print to
 * stdout, and produces two entity messages. The main thread then blocks on standard input. A
 * shutdown hook closes the client if the JVM is stopped first, and that hook is removed before the
 * explicit close that follows Enter.
 */
package com.jalrenor.platformfederation.example;

import com.jalrenor.platformfederation.client.PlatformFederationClient;
import com.jalrenor.platformfederation.client.PlatformFederationClientBuilderImpl;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntitiesBatch;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntity;
import com.jalrenor.platformfederation.client.clienttypes.SyncEntityType;
import com.jalrenor.platformfederation.client.model.TokenInfoModel;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.jalrenor.eventing.messagebus.EntityMessage;

/**
 * Uses the library against the stand-in (see README.md): readiness, the federation role, a
 * full-sync handler, a consumer with its notices, and produce; runs until Enter or Ctrl-C.
 */
public final class FederationExample {
    /**
     * One entity type is shared by the role checks, the full-sync handler, the consumer and both
     * produced messages, so everything here concerns the same type.
     */
    private static final String ENTITY_TYPE = "docker";

    private FederationExample() {
    }

    public static void main(String[] args) throws Exception {
        // The token expiry multiplies the request's expiresIn by 1000 before adding it to the
        // current time, so an expiresIn of 3600 yields now plus 3,600,000 ms.
        PlatformFederationClient client = PlatformFederationClientBuilderImpl.newBuilder()
                .serviceIdSupplier(() -> "example-service-id")
                .serviceName("example")
                .nodeId("example-node")
                // Stands in for the access service: a random token, valid for the requested expiry.
                .tokenProvider(request -> TokenInfoModel.builder()
                        .tokenValue(UUID.randomUUID().toString())
                        .expirationTimestampMs(System.currentTimeMillis() + request.getExpiresIn() * 1000)
                        .build())
                .create();

        System.out.println("isReady: " + client.isReady());
        System.out.println("isSource(" + ENTITY_TYPE + "): " + client.isSource(ENTITY_TYPE));
        System.out.println("isTarget(" + ENTITY_TYPE + "): " + client.isTarget(ENTITY_TYPE));

        // The supplier builds a new stream each time it is called. That stream holds two batches,
        // alpine plus busybox and then nginx alone, so three DATA entities in all. The type
        // witness fixes T as a map of strings.
        client.<Map<String, String>>registerFullSyncHandler(ENTITY_TYPE, () -> Stream.of(
                batch(image("alpine", "3.20"), image("busybox", "1.36")),
                batch(image("nginx", "1.27"))));

        // Map.class is raw, so getEntity returns a plain Map. The two notice handlers chain on the
        // returned ConsumeResult, so they are registered after the consumer has been started.
        client.consumeEntityEvents(Map.class, ENTITY_TYPE, message -> System.out.printf(
                        "entity %s %s: %s%n", message.getEntityId(), message.getOperation(), message.getEntity()))
                .onTopologyChange(change -> System.out.println("topology change: " + change.getDetails()))
                .onEntitlementChange(change -> System.out.println("entitlement change: " + change));

        // One timestamp is taken once so that both produced messages carry the same
        // updatedTimestamp.
        long now = System.currentTimeMillis();
        // produce declares Exception, which main passes on, so a failed publish ends the program
        // before the wait.
        client.produce(List.of(
                EntityMessage.<Map<String, String>>builder().entityId("redis").operation("CREATE")
                        .entity(Map.of("name", "redis", "version", "7.4")).updatedTimestamp(now).build(),
                EntityMessage.<Map<String, String>>builder().entityId("postgres").operation("UPDATE")
                        .entity(Map.of("name", "postgres", "version", "17")).updatedTimestamp(now).build()),
                ENTITY_TYPE);
        System.out.println("Produced 2 entity messages. Running; press Enter (or Ctrl-C) to stop.");

        // The hook closes the client when the JVM exits on Ctrl-C, which skips the explicit close
        // below.
        Thread closeOnExit = new Thread(client::close);
        Runtime.getRuntime().addShutdownHook(closeOnExit);
        // read returns -1 only at end of input, for example when stdin is closed. The main thread
        // then joins itself, which blocks forever and leaves the shutdown hook to close the
        // client. Any byte, such as Enter, continues to the normal close.
        if (System.in.read() < 0) {
            Thread.currentThread().join();
        }
        // The hook is removed first so that the client is not closed a second time when the JVM
        // later exits.
        Runtime.getRuntime().removeShutdownHook(closeOnExit);
        client.close();
    }

    /**
     * The name doubles as the entity id. The version is fixed at 1, the timestamp is taken at call
     * time, and metadata is left unset, so it stays null.
     */
    private static SyncEntity<Map<String, String>> image(String name, String version) {
        return SyncEntity.<Map<String, String>>builder()
                .id(name)
                .entity(Map.of("name", name, "version", version))
                .version(1)
                .updatedTimestamp(System.currentTimeMillis())
                .messageType(SyncEntityType.DATA)
                .build();
    }

    /**
     * SafeVarargs is allowed here because the method is private and static. List.of copies the
     * entities into an immutable list and throws on a null element.
     */
    @SafeVarargs
    private static SyncEntitiesBatch<Map<String, String>> batch(SyncEntity<Map<String, String>>... entities) {
        return SyncEntitiesBatch.<Map<String, String>>builder().entities(List.of(entities)).build();
    }
}
