/*
 * Checks how TokenHolder reuses and renews auth tokens, using a token provider that issues a
 * distinct numbered token on each call, valid for a chosen time from now. The shared counter both
 * numbers the tokens and counts how many were issued.
 */
package com.jalrenor.platformfederation.client.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.jalrenor.platformfederation.client.PlatformFederationClientBuilderImpl;
import com.jalrenor.platformfederation.client.model.TokenInfoModel;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TokenHolderTest {
    /**
     * JUnit makes a new test instance for each test method, so this count starts at zero in each
     * test.
     */
    private final AtomicInteger issued = new AtomicInteger();

    private TokenHolder holder(Duration validity) {
        return new TokenHolder(PlatformFederationClientBuilderImpl.newBuilder()
                .serviceIdSupplier(() -> "svc-id")
                .tokenProvider(request -> TokenInfoModel.builder()
                        .tokenValue("token-" + issued.incrementAndGet())
                        .expirationTimestampMs(System.currentTimeMillis() + validity.toMillis())
                        .build()));
    }

    @Test
    void tokenIsKeptUntilNearItsExpiry() {
        TokenHolder lasting = holder(Duration.ofHours(1));
        assertEquals(lasting.getAuthToken(), lasting.getAuthToken());
        assertEquals(1, issued.get());

        TokenHolder nearExpiry = holder(Duration.ofMinutes(4));
        // Four minutes of validity is expected to count as near expiry, so each call issues a new
        // token.
        assertNotEquals(nearExpiry.getAuthToken(), nearExpiry.getAuthToken());
    }

    @Test
    void rejectedTokenIsRecreatedOnce() {
        TokenHolder holder = holder(Duration.ofHours(1));
        String rejected = holder.getAuthToken();
        holder.recreateToken(rejected);
        String renewed = holder.getAuthToken();
        assertNotEquals(rejected, renewed);
        // Passing the already replaced token again is expected to change nothing, so two tokens
        // are issued in all.
        holder.recreateToken(rejected);
        assertEquals(renewed, holder.getAuthToken());
        assertEquals(2, issued.get());
    }
}
