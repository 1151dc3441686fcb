// Stand-in for the maker's eventing library (not served by any registry).
package org.jalrenor.eventing.facade;

import java.util.List;
import java.util.function.Consumer;

/** Publishes to and consumes from topics of the message broker. */
public interface EventingFacade {

    /**
     * Starts a consumer for the subscription key; batches are handed to {@code batchHandler} until
     * the returned handle is cancelled.
     */
    Cancellable consume(TopicId topic, String subscriptionKey, ConsumeOptions options, Consumer<MessageBatch> batchHandler);

    void produce(List<Message> messages, TopicId topic);
}
