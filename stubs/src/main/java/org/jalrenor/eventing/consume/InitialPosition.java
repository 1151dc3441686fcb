// Stand-in for the maker's eventing library (not served by any registry).
package org.jalrenor.eventing.consume;

/** Where a new subscription starts reading its topic. */
public enum InitialPosition {
    LATEST,
    EARLIEST
}
