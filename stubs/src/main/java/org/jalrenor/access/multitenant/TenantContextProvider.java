// Stand-in for the maker's access tenant-context library (not served by any registry): the members
// this client calls.
package org.jalrenor.access.multitenant;

/**
 * Tells whether the service runs multi-tenant and which tenant the current thread works for.
 */
public interface TenantContextProvider {

    boolean isEnabled();

    String getTenantId();
}
