// Stand-in for the maker's eventing library (not served by any registry).
package org.jalrenor.eventing.facade;

import lombok.Builder;
import lombok.Value;

/** A topic: its namespace and name. */
@Value
@Builder
public class TopicId {
    String namespace;
    String name;
}
