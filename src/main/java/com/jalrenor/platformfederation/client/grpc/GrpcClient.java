/*
 * Owns one gRPC channel to the router host and port and hands out stubs that share it, each
 * wrapped in tenant, trace, header, auth and circuit-breaker interceptors and optionally a
 * deadline. One TokenHolder and one circuit breaker serve every stub, so their state is shared by
 * all calls on this client. Feature discovery is built lazily on top of createStub, and close
 * shuts the channel down.
 */
package com.jalrenor.platformfederation.client.grpc;

import com.jalrenor.platformfederation.client.PlatformFederationClientBuilder;
import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerConfig;
import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerInterceptor;
import com.jalrenor.platformfederation.client.token.TokenHolder;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.AbstractStub;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.platform.federation.proto.generated.FeatureDiscoveryServiceGrpc;
import org.slf4j.MDC;

@Slf4j
public class GrpcClient {
    private final ManagedChannel channel;
    private final TokenHolder tokenHolder;
    private final PlatformFederationClientBuilder builderContext;
    private final CircuitBreakerInterceptor circuitBreakerInterceptor;
    private volatile FeatureDiscoveryService featureDiscoveryService;
    private final Object featureDiscoveryLock = new Object();

    public GrpcClient(PlatformFederationClientBuilder builder, TokenHolder tokenHolder, CircuitBreakerConfig circuitBreakerConfig) {
        this.channel = ManagedChannelBuilder.forTarget(
                        String.format("%s:%s", builder.getRouterHost(), builder.getRouterPort()))
                .usePlaintext()
                .build();
        this.tokenHolder = tokenHolder;
        this.builderContext = builder;
        // Built once per client and reused by every stub, unlike the other interceptors, which are
        // created anew on each createStub call.
        this.circuitBreakerInterceptor = new CircuitBreakerInterceptor(
                circuitBreakerConfig,
                builder.getTenantProvider(),
                builder.getSingleTenantTechnicalServerName());
    }

    /**
     * The trace id is read from the calling thread's MDC when the stub is built, so the stub keeps
     * whatever value, possibly null, was present at that moment.
     */
    public <T extends AbstractStub<T>> T createStub(Function<ManagedChannel, T> generate) {
        // Order: innermost (last) → outermost (first)
        // CircuitBreaker → Auth → JFrogHeaders → Trace → TenantId
        // Each interceptor wraps the next: TenantId(Trace(JFrogHeaders(Auth(CircuitBreaker(call)))))
        T stub = generate.apply(channel).withInterceptors(
				circuitBreakerInterceptor,
				new AuthTokenInterceptor(tokenHolder),
				new JFrogHeadersInterceptor(builderContext.getNodeId(), builderContext.getServiceIdSupplier(), builderContext.getUserAgent()),
                new GrpcTraceInterceptor(MDC.get("uber-trace-id")),
                new GrpcTenantIdInterceptor(builderContext.getTenantProvider()));

        // Apply deadline if timeout is configured
        int timeoutMs = builderContext.getRequestTimeoutMillis();
        // withDeadlineAfter fixes an absolute deadline counted from now, so with 5000 the stub's
        // calls fail with DEADLINE_EXCEEDED five seconds after creation; zero or negative means no
        // deadline.
        if (timeoutMs > 0) {
            stub = stub.withDeadlineAfter(timeoutMs, TimeUnit.MILLISECONDS);
        }

        return stub;
    }

    /**
     * Get the FeatureDiscoveryService for this client.
     * The service is lazily initialized on first access.
     * 
     * @return FeatureDiscoveryService instance
     */
    public FeatureDiscoveryService getFeatureDiscoveryService() {
        if (featureDiscoveryService == null) {
            synchronized (featureDiscoveryLock) {
                if (featureDiscoveryService == null) {
                    // The supplier calls createStub on every use, so each discovery request gets a
                    // fresh deadline and the current trace id; the volatile field makes this
                    // double-checked creation work.
                    featureDiscoveryService = new FeatureDiscoveryService(
                            () -> createStub(FeatureDiscoveryServiceGrpc::newBlockingStub));
                }
            }
        }
        return featureDiscoveryService;
    }

    public void close() {
        if (this.channel == null) {
            return;
        }
        try {
            // Waits up to ten seconds for in-flight calls after an orderly shutdown, then cancels
            // them.
            if (!this.channel.shutdown().awaitTermination(10, TimeUnit.SECONDS)) {
                this.channel.shutdownNow();
            }
        } catch (InterruptedException e) {
            this.channel.shutdownNow();
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
