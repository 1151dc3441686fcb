/*
 * Holds one admin auth token obtained from the builder's TokenProvider and hands out its value,
 * creating a new one lazily whenever none is held, its expiry is missing, or it is within five
 * minutes of expiring. getAuthToken and recreateToken share the volatile authToken field and the
 * lock on this instance, each checking once without the lock and again inside it, so that threads
 * racing on the same stale token trigger one creation. createNewAuthToken asks for a fresh service
 * ID on every call and uses it as both subject and issuer.
 */
package com.jalrenor.platformfederation.client.token;

import com.jalrenor.platformfederation.client.PlatformFederationClientBuilder;
import com.jalrenor.platformfederation.client.TokenProvider;
import com.jalrenor.platformfederation.client.exception.PlatformFederationClientException;
import com.jalrenor.platformfederation.client.model.TokenInfoModel;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenHolder {
    private static final Logger log = LoggerFactory.getLogger(TokenHolder.class);
    private final List<String> audience;
    private final List<String> scope;
    private final Supplier<String> serviceIdSupplier;
    private final TokenProvider tokenProvider;
    private final long tokenExpiryInSec;
    /**
     * A token counts as expired 300000 ms early: one expiring at 1000000 ms is replaced once the
     * clock reaches 700000 ms.
     */
    private final long expirationBufferInMillis = TimeUnit.MINUTES.toMillis(5);
    /**
     * Volatile so that threads reading the token outside the lock see the value written inside the
     * synchronized block.
     */
    private volatile TokenInfoModel authToken;

    public TokenHolder(PlatformFederationClientBuilder builder) {
        // By default the scope and audience are fixed lists, and the service ID comes from the
        // builder.
        this(builder, builder.getServiceIdSupplier(),
                List.of("applied-permissions/admin"),
                List.of("jfpfed@*"));
    }

    public TokenHolder(PlatformFederationClientBuilder builder,
                       Supplier<String> serviceIdSupplier,
                       List<String> scope,
                       List<String> audience) {
        this.tokenProvider = builder.getTokenProvider();
        this.serviceIdSupplier = serviceIdSupplier;
        this.scope = scope;
        this.audience = audience;
        this.tokenExpiryInSec = builder.getAuthTokenExpirySecs();
        this.authToken = null;
    }

    public String getAuthToken() {
        // If creation throws, the exception propagates to the caller and the old token, if any,
        // stays in place for the next call to retry.
        if (isTokenInvalid()) {
            synchronized (this) {
                if (isTokenInvalid()) {
                    createNewAuthToken();
                }
            }
        }
        return authToken.getTokenValue();
    }

    /**
     * Recreates the auth token if the provided token matches the currently held token.
     * This method is thread-safe and ensures only the first thread that reports a specific
     * token enters the block to recreate the token.
     *
     * @param oldToken The token the caller wants replaced.
     */
    public void recreateToken(String oldToken) {
        // Check without the lock first; only proceed if the token hasn't already been updated
        if (authToken == null || authToken.getTokenValue().equals(oldToken)) {
            synchronized (this) {
                // Double-checked locking: verify again inside the synchronized block
                if (authToken == null || authToken.getTokenValue().equals(oldToken)) {
                    createNewAuthToken();
                }
            }
        }
    }

    private boolean isTokenInvalid() {
        // A held token with a null expiration is treated as invalid, so a fresh one is requested
        // on every call.
        return authToken == null || authToken.getExpirationTimestampMs() == null || authToken.getExpirationTimestampMs() - expirationBufferInMillis <= ClockUtils.epochMillis();
    }

    private void createNewAuthToken() {
        String serviceId = serviceIdSupplier.get();
        // An empty or null ID is rejected before any request is built, leaving the current token
        // untouched.
        if (serviceId == null || serviceId.isEmpty()) {
            throw new PlatformFederationClientException("serviceIdSupplier returned null or empty service ID");
        }
        TokenRequest tokenRequest =  TokenRequest.builder()
                .expiresIn(tokenExpiryInSec)
                .audience(audience)
                .subject(serviceId)
                .issuer(serviceId)
                .refreshable(false)
                .scopes(scope)
                .build();
        try {
            authToken = tokenProvider.createToken(tokenRequest);
            long expiresInMs = authToken.getExpirationTimestampMs() - ClockUtils.epochMillis();
            log.info("Fetched new admin token, expires at {} (in {})",
                    Instant.ofEpochMilli(authToken.getExpirationTimestampMs()),
                    Duration.ofMillis(expiresInMs).toString().substring(2).toLowerCase()); // PT1H30M -> 1h30m
        } catch (IllegalArgumentException ex) {
            throw new PlatformFederationClientException("could not parse admin token", ex);
        } catch (Exception ex) {
            throw new PlatformFederationClientException("could not create admin token", ex);
        }
    }
}
