package com.jalrenor.platformfederation.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jalrenor.eventing.facade.Cancellable;
import org.jalrenor.eventing.facade.ConsumeOptions;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.MessageBatch;
import org.jalrenor.eventing.facade.TopicId;

/** An eventing facade that keeps the consumers it is given and records what is produced. */
public final class RecordingFacade implements EventingFacade {
    /** Outcome of a delivered message whose commit function was called with null. */
    public static final String ACK = "ack";

    /**
     * Keyed by topic name, so a later consume on the same topic replaces the earlier consumer and
     * options.
     */
    public final Map<String, Consumer<MessageBatch>> consumers = new HashMap<>();
    public final Map<String, ConsumeOptions> options = new HashMap<>();
    public final Map<String, List<Message>> produced = new HashMap<>();

    @Override
    public Cancellable consume(TopicId topic, String subscriptionKey, ConsumeOptions consumeOptions, Consumer<MessageBatch> batchHandler) {
        consumers.put(topic.getName(), batchHandler);
        options.put(topic.getName(), consumeOptions);
        return () -> consumers.remove(topic.getName());
    }

    @Override
    public void produce(List<Message> messages, TopicId topic) {
        produced.computeIfAbsent(topic.getName(), t -> new ArrayList<>()).addAll(messages);
    }

    public static Message message(String json, String... headers) {
        Map<String, String> headerMap = new HashMap<>();
        // Headers come as alternating name and value. An odd count throws on the missing value.
        for (int i = 0; i < headers.length; i += 2) {
            headerMap.put(headers[i], headers[i + 1]);
        }
        // Every message gets key "k" and tenant "t1".
        return Message.builder().key("k").payload(json.getBytes(StandardCharsets.UTF_8)).headers(headerMap).tenantId("t1").build();
    }

    /**
     * Hands the messages to the topic's consumer as one batch; returns each message's outcome:
     * {@link #ACK}, the nack error, or null when it was not committed.
     */
    public Object[] deliver(String topicName, Message... messages) {
        Object[] outcomes = new Object[messages.length];
        List<Message> batch = new ArrayList<>();
        for (int i = 0; i < messages.length; i++) {
            // Each commit function writes its own slot. The index is copied because the lambda
            // needs an effectively final value.
            int index = i;
            batch.add(messages[i].toBuilder().commitFunc(error -> outcomes[index] = error == null ? ACK : error).build());
        }
        // Throws if nothing has consumed the topic.
        consumers.get(topicName).accept(new MessageBatch() {
            @Override
            public List<Message> getMessages() {
                return batch;
            }

            @Override
            public void commit() {
                // A whole-batch commit marks every message acked and overwrites any earlier
                // per-message outcome.
                Arrays.fill(outcomes, ACK);
            }
        });
        return outcomes;
    }
}
