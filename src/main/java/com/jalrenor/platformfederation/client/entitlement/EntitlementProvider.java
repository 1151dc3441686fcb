package com.jalrenor.platformfederation.client.entitlement;

/**
 * Answers whether the caller is entitled; implemented by the caller. A null answer means unknown.
 */
public interface EntitlementProvider {

    /**
     * Boxed so null can mean unknown; unboxing a null answer throws NullPointerException.
     */
    Boolean isEntitled(String entitlement);
}
