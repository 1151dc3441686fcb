/*
 * Adds three identity headers to every outgoing gRPC call: a user agent, a service id and a node
 * id. The user agent and node id are fixed when the interceptor is built, while the service id
 * comes from a supplier read at each call start, so it can change between calls.
 */
package com.jalrenor.platformfederation.client.grpc;

import com.jalrenor.platformfederation.client.version.PlatformFederationVersion;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public class JFrogHeadersInterceptor implements ClientInterceptor {

    private static final Metadata.Key<String> USER_AGENT_HEADER =
            Metadata.Key.of("User-Agent", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> SERVICE_ID_HEADER =
            Metadata.Key.of("X-JFrog-Service-Id", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> NODE_ID_HEADER =
            Metadata.Key.of("X-JFrog-Node-Id", Metadata.ASCII_STRING_MARSHALLER);

    private final String nodeId;
    private final Supplier<String> serviceIdSupplier;
    private final String userAgent;

    public JFrogHeadersInterceptor(String nodeId, Supplier<String> serviceIdSupplier, String callerUserAgent) {
        this.nodeId = nodeId;
        this.serviceIdSupplier = serviceIdSupplier;
        this.userAgent = buildUserAgent(callerUserAgent);
    }

    /**
     * Places the client's own name and library version after a non-blank caller agent, separated
     * by one space; a null, empty or whitespace-only caller agent yields just the client's own
     * token.
     */
    private static String buildUserAgent(String callerUserAgent) {
        PlatformFederationVersion version = PlatformFederationVersion.current();
        String pfedClient = String.format("Platform Federation Java Client/%s", version.getVersion());
        if (StringUtils.isNotBlank(callerUserAgent)) {
            return callerUserAgent + " " + pfedClient;
        }
        return pfedClient;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
            MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(
                next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                headers.put(USER_AGENT_HEADER, userAgent);
                headers.put(SERVICE_ID_HEADER, serviceIdSupplier.get());
                headers.put(NODE_ID_HEADER, nodeId);
                // The headers must be added before super.start, because the call sends them when
                // it starts.
                super.start(responseListener, headers);
            }
        };
    }
}
