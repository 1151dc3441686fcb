package com.jalrenor.platformfederation.client.clienttypes;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An entitlement change notice for a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EntitlementChangeDetails {
    private boolean entitled;
    /**
     * Taken from the message's tenant, not the payload's tenantId field (see EventJobsTest).
     */
    private String tenantId;
}
