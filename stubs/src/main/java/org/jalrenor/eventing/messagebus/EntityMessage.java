// Stand-in for the maker's eventing library (not served by any registry): an
// entity event that a service publishes.
package org.jalrenor.eventing.messagebus;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class EntityMessage<T> {
    String entityId;
    String operation;
    T entity;
    long updatedTimestamp;
}
