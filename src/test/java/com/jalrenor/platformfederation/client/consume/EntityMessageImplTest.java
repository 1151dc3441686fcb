/*
 * Checks how EntityMessageImpl parses the entity's operation, picks its tenant id and commits at
 * most once. The helper wraps a FederatedEntity in a ConsumptionTopicEvent and a Message whose
 * commit function appends its argument to the given list. Each commit the message makes therefore
 * shows up as one entry in that list.
 */
package com.jalrenor.platformfederation.client.consume;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrenor.platformfederation.client.clienttypes.EntityOperation;
import com.jalrenor.platformfederation.client.types.FederatedEntity;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.eventing.facade.Message;
import org.junit.jupiter.api.Test;

class EntityMessageImplTest {

    private static EntityMessageImpl<String> entityMessage(String operation, String messageTenant, boolean multiTenant,
                                                           List<Throwable> commits) {
        FederatedEntity entity = new FederatedEntity();
        entity.setId("e1");
        entity.setOperation(operation);
        ConsumeResultImpl.ConsumptionTopicEvent event = new ConsumeResultImpl.ConsumptionTopicEvent();
        event.federatedEntity = entity;
        Message message = Message.builder().tenantId(messageTenant).commitFunc(commits::add).build();
        // "fallback" is the tenant used when the message tenant is not taken; the last argument
        // marks the consumer as multi-tenant or not.
        return new EntityMessageImpl<>(message, event, null, String.class, JsonUtils.getInstance(), "fallback", multiTenant);
    }

    @Test
    void operationIsParsedIgnoringCaseOrUnknown() {
        assertEquals(EntityOperation.CREATE, entityMessage("create", null, false, new ArrayList<>()).getOperation());
        assertEquals(EntityOperation.FULL_SYNC_END, entityMessage("FULL_SYNC_END", null, false, new ArrayList<>()).getOperation());
        // Unrecognised text and null both map to UNKNOWN instead of throwing.
        assertEquals(EntityOperation.UNKNOWN, entityMessage("bogus", null, false, new ArrayList<>()).getOperation());
        assertEquals(EntityOperation.UNKNOWN, entityMessage(null, null, false, new ArrayList<>()).getOperation());
    }

    @Test
    void multiTenantConsumerTakesTheMessageTenant() {
        assertEquals("t7", entityMessage("CREATE", "t7", true, new ArrayList<>()).getTenantId());
        // An empty message tenant falls back even for a multi-tenant consumer.
        assertEquals("fallback", entityMessage("CREATE", "", true, new ArrayList<>()).getTenantId());
        // A single-tenant consumer ignores the message tenant altogether.
        assertEquals("fallback", entityMessage("CREATE", "t7", false, new ArrayList<>()).getTenantId());
    }

    @Test
    void onlyTheFirstAckOrNackCommits() {
        List<Throwable> commits = new ArrayList<>();
        EntityMessageImpl<String> message = entityMessage("CREATE", null, false, commits);
        Exception error = new Exception("failed");
        // The nack commits with its error; the later ack and nack commit nothing, and the last
        // error stays the first one.
        message.nack(error);
        message.ack();
        message.nack(new Exception("again"));
        assertEquals(List.of(error), commits);
        assertEquals(error, message.getLastError());
    }
}
