// Stand-in for the maker's eventing library (not served by any registry): publishes
// entity events through the eventing facade, on the topic <serviceName>/<entityType>, as JSON.
package org.jalrenor.eventing.messagebus;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.function.Supplier;

import lombok.Builder;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.PublishOptions;
import org.jalrenor.eventing.facade.TopicId;

@Builder(builderClassName = "Builder")
public class MessageBusPublisher {
    private final EventingFacade facade;
    private final String serviceName;
    private final Supplier<String> tenantIdSupplier;

    public <T> void publish(List<EntityMessage<T>> messages, PublishOptions publishOptions, String entityType) {
        String tenantId = tenantIdSupplier != null ? tenantIdSupplier.get() : null;
        TopicId topic = TopicId.builder().namespace(serviceName).name(entityType).build();
        facade.produce(messages.stream()
                .map(m -> Message.builder()
                        .key(m.getEntityId())
                        .payload(JsonUtils.getInstance().writeValueAsString(m).getBytes(StandardCharsets.UTF_8))
                        .payloadVersion(1)
                        .timestamp(Instant.now())
                        .tenantId(tenantId)
                        .build())
                .toList(), topic);
    }
}
