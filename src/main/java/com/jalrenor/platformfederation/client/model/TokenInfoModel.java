package com.jalrenor.platformfederation.client.model;

import lombok.Builder;
import lombok.Value;

/**
 * An issued token and its expiration time in epoch milliseconds (null when unknown).
 */
@Value
@Builder
public class TokenInfoModel {
    String tokenValue;
    /**
     * Boxed so it can be null. ClientCreateTest uses Long.MAX_VALUE for a token that never
     * expires.
     */
    Long expirationTimestampMs;
}
