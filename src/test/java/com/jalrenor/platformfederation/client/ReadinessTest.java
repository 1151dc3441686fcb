/*
 * Runs the client's readiness check against a JDK HttpServer on a free localhost port. Its
 * readiness handler counts hits, sleeps for the given delay and answers a fixed status with no
 * body. The client helper must run first in each test, since it starts the server, points the
 * router URL system property at it and builds the client. The server is stopped after each test.
 * The tests cover the timeout, the retry count and circuit breaker rejection.
 */
package com.jalrenor.platformfederation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerConfig;
import com.jalrenor.platformfederation.client.model.TokenInfoModel;
import com.jalrenor.platformfederation.client.options.ReadinessOptions;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.jalrenor.client5.http.ServiceHttpBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The readiness check against a readiness endpoint that answers as each test needs. */
class ReadinessTest {
    /**
     * No retries, so each isReady call with these options makes at most one request.
     */
    private static final ReadinessOptions ONE_TRY = ReadinessOptions.builder().maxRetryAttempts(0).build();

    private HttpServer server;
    /**
     * Counts only requests that reached the server, so a call rejected by the breaker leaves it
     * unchanged.
     */
    private final AtomicInteger hits = new AtomicInteger();

    private PlatformFederationClient client(int status, long delayMs, CircuitBreakerConfig config) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/pfed/api/v1/system/readiness", exchange -> {
            hits.incrementAndGet();
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // This JVM-wide property is rewritten by each call, pointing the router URL at this test's
        // port before the client is built.
        System.setProperty(ServiceHttpBuilder.ROUTER_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort());
        return PlatformFederationClientBuilderImpl.newBuilder()
                .serviceIdSupplier(() -> "svc-id").serviceName("svc").nodeId("node-1")
                .tokenProvider(request -> TokenInfoModel.builder().tokenValue("t").build())
                .circuitBreakerConfig(config)
                .create();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void readinessSlowerThanTheTimeoutIsNotReady() throws Exception {
        PlatformFederationClient client = client(200, 1500, CircuitBreakerConfig.disabled());
        long start = System.nanoTime();
        // The server sleeps 1500 ms but the timeout is 200 ms; the 1200 ms bound on the next line
        // shows the call returned on the timeout, not on the late response.
        assertFalse(client.isReady(ReadinessOptions.builder().maxRetryAttempts(0).timeout(Duration.ofMillis(200)).build()));
        assertTrue(System.nanoTime() - start < Duration.ofMillis(1200).toNanos());
        client.close();
    }

    @Test
    void retriesUntilTheAttemptsAreUsed() throws Exception {
        PlatformFederationClient client = client(503, 0, CircuitBreakerConfig.disabled());
        // Two retry attempts means one first try plus two retries, so three 503 answers reach the
        // counter.
        assertFalse(client.isReady(ReadinessOptions.builder().maxRetryAttempts(2)
                .initialRetryInterval(Duration.ofMillis(10)).build()));
        assertEquals(3, hits.get());
        client.close();
    }

    @Test
    void circuitBreakerOpensOnErrorsAndRejectsWithoutCalling() throws Exception {
        PlatformFederationClient client = client(500, 0, CircuitBreakerConfig.builder()
                .consecutiveFailures(2).slidingWindowSize(2).build());
        // The first two 500 answers open the breaker; the third call returns false without a
        // request, so hits stays at 2.
        assertFalse(client.isReady(ONE_TRY));
        assertFalse(client.isReady(ONE_TRY));
        assertFalse(client.isReady(ONE_TRY));
        assertEquals(2, hits.get());
        client.close();
    }
}
