// Stand-in for the maker's eventing library (not served by any registry).
package org.jalrenor.eventing.facade;

/** A running consumer that can be stopped. */
public interface Cancellable {

    void cancel();
}
