/*
 * Adds one trace ID, fixed when the interceptor is built, to the metadata of every call it wraps,
 * under the uber-trace-id key. The header is written as each call starts, just before the
 * delegate's start. A null or blank ID adds nothing, so building the interceptor without a trace
 * is harmless.
 */
package com.jalrenor.platformfederation.client.grpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds the trace ID to gRPC calls; the gRPC twin of
 * {@link com.jalrenor.platformfederation.client.http.TraceIdRequestInterceptor}.
 * The header is only added if the trace ID is not blank.
 */
public class GrpcTraceInterceptor implements ClientInterceptor {

    private static final Metadata.Key<String> UBER_TRACE_ID_HEADER =
            Metadata.Key.of("uber-trace-id", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Fixed for the instance's lifetime, so a different trace needs a new interceptor.
     */
    private final String traceId;

    public GrpcTraceInterceptor(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
            MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                // isNotBlank is false for null, empty and whitespace-only IDs, so none of these
                // produce a header.
                if (StringUtils.isNotBlank(traceId)) {
                    headers.put(UBER_TRACE_ID_HEADER, traceId);
                }
                super.start(responseListener, headers);
            }
        };
    }
}
