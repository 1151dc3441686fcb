// Stand-in for the maker's eventing library (not served by any registry).
package org.jalrenor.eventing.facade;

import java.time.Instant;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.Value;

/**
 * A message on a topic. A consumed message carries its offset and a commit function: called with
 * null it acks the message, called with an error it nacks it; both commit it.
 */
@Value
@Builder(toBuilder = true)
public class Message {
    String key;
    byte[] payload;
    int payloadVersion;
    Instant timestamp;
    Map<String, String> headers;
    String tenantId;
    long offset;
    Consumer<Throwable> commitFunc;
}
