// Stand-in for the maker's eventing library (not served by any registry): the
// broker's API that the eventing facade uses.
package org.jalrenor.eventing.jfbus.client;

import java.util.List;

import org.jalrenor.eventing.consume.InitialPosition;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.TopicId;

public interface JfbusBrokerClient {

    void publish(TopicId topic, List<Message> messages);

    /**
     * Returns up to {@code maxMessages} messages from the subscription's next offset, each with its
     * offset. A new subscription first starts where {@code initialPosition} says.
     */
    List<Message> fetch(TopicId topic, String subscriptionKey, InitialPosition initialPosition, int maxMessages);

    /** Moves the subscription's next offset to {@code nextOffset}. */
    void commit(TopicId topic, String subscriptionKey, long nextOffset);
}
