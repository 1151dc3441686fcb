/*
 * Checks how SchemaVersion sorts a batch by its version header. On a skip topic, or where the
 * policy header says skip, a message goes to the skip callback and the batch goes on. On a block
 * topic the batch stops. The process helper collects the payloads each callback sees, so tests can
 * check their order.
 */
package com.jalrenor.platformfederation.client.version;

import static com.jalrenor.platformfederation.client.RecordingFacade.message;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalrenor.eventing.facade.Message;
import org.junit.jupiter.api.Test;

class SchemaVersionTest {

    private final List<String> valid = new ArrayList<>();
    private final List<String> skipped = new ArrayList<>();

    /**
     * Returns how many messages reached either callback before the batch stopped. In the first
     * test that is three: two valid and one skipped.
     */
    private int process(FederationTopic topic, Message... messages) {
        return SchemaVersion.processMessagesWithVersionCheck(List.of(messages), topic,
                m -> valid.add(new String(m.getPayload())), m -> skipped.add(new String(m.getPayload())), "test");
    }

    @Test
    void mismatchOnASkipTopicSkipsAndGoesOn() {
        assertEquals(3, process(FederationTopic.TOPOLOGY,
                message("a"), message("b", SchemaVersion.HEADER, "2"), message("c", SchemaVersion.HEADER, "1")));
        assertEquals(List.of("a", "c"), valid);
        assertEquals(List.of("b"), skipped);
    }

    @Test
    void mismatchOnABlockTopicStopsTheBatch() {
        // The "x" header is expected to let "a" through. "b" stops the batch and reaches neither
        // list, and "c" is never looked at.
        assertEquals(1, process(FederationTopic.CONSUMPTION,
                message("a", SchemaVersion.HEADER, "x"), message("b", SchemaVersion.HEADER, "2"), message("c")));
        assertEquals(List.of("a"), valid);
        assertEquals(List.of(), skipped);
    }

    @Test
    void policyHeaderOverridesTheTopicPolicy() {
        assertEquals(2, process(FederationTopic.CONTROL,
                message("a", SchemaVersion.HEADER, "2", SchemaVersion.POLICY_HEADER, "skip"), message("b")));
        assertEquals(List.of("b"), valid);
        assertEquals(List.of("a"), skipped);
        assertEquals(SchemaVersion.CheckResult.SKIP, SchemaVersion.check(
                message("c", SchemaVersion.HEADER, "2", SchemaVersion.POLICY_HEADER, "bogus"), FederationTopic.ENTITY_STATUS));
    }

    @Test
    void versionHeaderIsAddedUnlessPresent() {
        // A null header map is expected to give a map holding only the version header.
        assertEquals(Map.of(SchemaVersion.HEADER, "1"), SchemaVersion.addVersionHeader(null, FederationTopic.FULL_SYNC));
        assertEquals(Map.of(SchemaVersion.HEADER, "7"),
                SchemaVersion.addVersionHeader(Map.of(SchemaVersion.HEADER, "7"), FederationTopic.FULL_SYNC));
    }
}
