// Stand-in for the maker's eventing library (not served by any registry): the
// broker's API as plain JSON over HTTP. Paths are relative; the RestClient's HTTP client sends them
// to the broker.
package org.jalrenor.eventing.jfbus.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.eventing.consume.InitialPosition;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.TopicId;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;

public class JfbusBrokerRestClient implements JfbusBrokerClient {
    private static final String TOPIC_PATH = "/api/v1/topics/{namespace}/{name}";
    private static final JsonUtils JSON = JsonUtils.getInstance();

    private final RestClient restClient;

    public JfbusBrokerRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public void publish(TopicId topic, List<Message> messages) {
        List<WireMessage> body = messages.stream().map(WireMessage::of).toList();
        restClient.post()
                .uri(TOPIC_PATH + "/messages", topic.getNamespace(), topic.getName())
                .contentType(MediaType.APPLICATION_JSON)
                .body(JSON.writeValueAsString(body))
                .retrieve()
                .toBodilessEntity();
    }

    @Override
    public List<Message> fetch(TopicId topic, String subscriptionKey, InitialPosition initialPosition, int maxMessages) {
        String body = restClient.get()
                .uri(TOPIC_PATH + "/messages?subscription={key}&initialPosition={position}&max={max}",
                        topic.getNamespace(), topic.getName(), subscriptionKey, initialPosition, maxMessages)
                .retrieve()
                .body(String.class);
        WireMessage[] messages = JSON.readValue(body.getBytes(StandardCharsets.UTF_8), WireMessage[].class);
        return Arrays.stream(messages).map(WireMessage::toMessage).toList();
    }

    @Override
    public void commit(TopicId topic, String subscriptionKey, long nextOffset) {
        restClient.post()
                .uri(TOPIC_PATH + "/subscriptions/{key}/commit?offset={offset}",
                        topic.getNamespace(), topic.getName(), subscriptionKey, nextOffset)
                .retrieve()
                .toBodilessEntity();
    }

    /** A message as the broker's API writes it; the payload is embedded JSON. */
    public record WireMessage(String key, JsonNode payload, int payloadVersion, Instant timestamp,
                              Map<String, String> headers, String tenantId, long offset) {

        static WireMessage of(Message message) {
            JsonNode payload = message.getPayload() == null ? null : JSON.readValue(message.getPayload(), JsonNode.class);
            return new WireMessage(message.getKey(), payload, message.getPayloadVersion(), message.getTimestamp(),
                    message.getHeaders(), message.getTenantId(), message.getOffset());
        }

        public WireMessage withOffset(long newOffset) {
            return new WireMessage(key, payload, payloadVersion, timestamp, headers, tenantId, newOffset);
        }

        Message toMessage() {
            return Message.builder()
                    .key(key)
                    .payload(payload == null ? null : JSON.writeValueAsString(payload).getBytes(StandardCharsets.UTF_8))
                    .payloadVersion(payloadVersion)
                    .timestamp(timestamp)
                    .headers(headers)
                    .tenantId(tenantId)
                    .offset(offset)
                    .build();
        }
    }
}
