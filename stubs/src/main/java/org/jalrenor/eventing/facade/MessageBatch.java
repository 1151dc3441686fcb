// Stand-in for the maker's eventing library (not served by any registry).
package org.jalrenor.eventing.facade;

import java.util.List;

/** Messages handed to a consumer at once; {@link #commit()} commits them all. */
public interface MessageBatch {

    List<Message> getMessages();

    void commit();
}
