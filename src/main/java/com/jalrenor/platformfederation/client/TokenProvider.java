package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.model.TokenInfoModel;

import org.jalrenor.access.client.token.TokenRequest;

/**
 * Issues access tokens for the client; implemented by the caller.
 */
public interface TokenProvider {

    /**
     * The returned expiry is in epoch milliseconds and may be null.
     */
    TokenInfoModel createToken(TokenRequest tokenRequest);
}
