// Stand-in for the maker's eventing library (not served by any registry): options of a publish; the stand-in takes none.
package org.jalrenor.eventing.facade;

public class PublishOptions {
}
