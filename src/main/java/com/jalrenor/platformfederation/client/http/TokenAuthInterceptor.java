package com.jalrenor.platformfederation.client.http;

import com.jalrenor.platformfederation.client.token.TokenHolder;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Interceptor that adds Authorization header with Bearer token to Apache HTTP requests.
 * Automatically fetches the current auth token from the TokenHolder.
 */
public class TokenAuthInterceptor implements HttpRequestInterceptor {

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER_PREFIX = "Bearer ";

    private final TokenHolder tokenHolder;

    public TokenAuthInterceptor(TokenHolder tokenHolder) {
        this.tokenHolder = tokenHolder;
    }

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) {
        // The token is read on every request so refreshed tokens are picked up; a null token is
        // sent as "Bearer null".
        String token = tokenHolder.getAuthToken();
        request.setHeader(AUTHORIZATION_HEADER, BEARER_PREFIX + token);
    }
}
