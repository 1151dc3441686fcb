/*
 * Stamps each outgoing gRPC call with a bearer token and reacts to authentication failures. At
 * call start the current token is read once from the shared TokenHolder and written into the
 * authorization header. The response listener is then wrapped so that, on close, an
 * UNAUTHENTICATED status makes the holder recreate that same token before the caller's listener
 * sees the result.
 */
package com.jalrenor.platformfederation.client.grpc;

import com.jalrenor.platformfederation.client.token.TokenHolder;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AuthTokenInterceptor implements ClientInterceptor {

    private static final String AUTHORIZATION = "authorization";
    public static final Metadata.Key<String> JF_TOKEN_AUTHORIZATION_KEY =
            Metadata.Key.of(AUTHORIZATION, Metadata.ASCII_STRING_MARSHALLER);

    private final TokenHolder tokenHolder;

    public AuthTokenInterceptor(TokenHolder tokenHolder) {
        this.tokenHolder = tokenHolder;
    }

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(
                next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<R> responseListener, Metadata headers) {
                // Fetch current authentication token
                String curAuthToken = tokenHolder.getAuthToken();
                // The token captured here is reused in onClose, so recreation names the token this
                // call actually sent, even if the holder's current token has changed since.
                headers.put(JF_TOKEN_AUTHORIZATION_KEY, "Bearer " + curAuthToken);

                // Create a listener to handle gRPC close status
                ForwardingClientCallListener.SimpleForwardingClientCallListener<R> unauthorizedTokenListener =
                        new ForwardingClientCallListener.SimpleForwardingClientCallListener<>(responseListener) {
                            @Override
                            public void onClose(Status status, Metadata trailers) {
                                // Any other status passes straight through, and the failed call
                                // itself is not retried here, so the caller still receives
                                // UNAUTHENTICATED.
                                if (status.getCode() == Status.Code.UNAUTHENTICATED) {
                                    try {
                                        tokenHolder.recreateToken(curAuthToken);
                                    } catch (Exception ex) {
                                        // Recreation errors are logged and swallowed so that the
                                        // close below still reaches the caller's listener.
                                        log.error("Failed on recreating the auth token for gRPC request", ex);
                                    }
                                }
                                delegate().onClose(status, trailers);
                            }
                        };

                // Call the next interceptor in the chain
                super.start(unauthorizedTokenListener, headers);
            }
        };
    }
}
