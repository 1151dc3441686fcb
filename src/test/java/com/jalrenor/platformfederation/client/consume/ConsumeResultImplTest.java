package com.jalrenor.platformfederation.client.consume;

import static com.jalrenor.platformfederation.client.RecordingFacade.ACK;
import static com.jalrenor.platformfederation.client.RecordingFacade.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.WaitStrategy;
import com.jalrenor.platformfederation.client.RecordingFacade;
import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;
import com.jalrenor.platformfederation.client.clienttypes.RetryableError;
import com.jalrenor.platformfederation.client.options.ConsumeOptions;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.LongStream;

import org.jalrenor.common.JsonUtils;
import org.junit.jupiter.api.Test;

class ConsumeResultImplTest {
    private static final String TOPIC = "svc.docker.consumption";
    /**
     * Three attempts with 1 ms waits keep the retry tests fast.
     */
    private static final ConsumeOptions FAST_RETRIES = ConsumeOptions.builder()
            .maxRetryAttempts(3).initialRetryInterval(Duration.ofMillis(1)).maxRetryInterval(Duration.ofMillis(1)).build();

    private final RecordingFacade facade = new RecordingFacade();
    /**
     * Counts handler calls across every consumer made within one test.
     */
    private final AtomicInteger calls = new AtomicInteger();

    private void consume(ConsumeOptions options, Consumer<EntityMessage<Map>> handler) {
        new ConsumeResultImpl<>(facade, "svc.docker", "t1", options, Map.class, false)
                .onEntity(m -> {
                    calls.incrementAndGet();
                    handler.accept(m);
                });
    }

    private static String event(String operation) {
        // sourceJpdId picks the status topic, here "jpd-1.entity-status".
        return "{\"federated_entity\":{\"id\":\"e1\",\"operation\":\"" + operation + "\",\"sourceJpdId\":\"jpd-1\"}}";
    }

    private Map<?, ?> status() {
        List<org.jalrenor.eventing.facade.Message> statuses = facade.produced.get("jpd-1.entity-status");
        // Exactly one status message is expected per delivered message.
        assertEquals(1, statuses.size());
        return JsonUtils.getInstance().readValue(statuses.get(0).getPayload(), Map.class);
    }

    @Test
    void retryableErrorIsRetriedThenNackedWithAFailureStatus() {
        consume(FAST_RETRIES, m -> {
            // Only the first line of the message should reach the status, as checked below.
            throw new RetryableError("busy\n\tat somewhere");
        });
        Object[] outcome = facade.deliver(TOPIC, message(event("CREATE")));
        // maxRetryAttempts(3) means three calls in total, not one call plus three retries.
        assertEquals(3, calls.get());
        assertInstanceOf(Exception.class, outcome[0]);
        assertEquals("failure", status().get("status"));
        assertEquals("busy", status().get("message"));
    }

    @Test
    void otherFailureOrAnUnreadablePayloadIsNackedAtOnceAndTheBatchGoesOn() {
        consume(FAST_RETRIES, m -> {
            // Only the first call throws. The second message must still be handled after that
            // failure.
            if (calls.get() == 1) {
                throw new IllegalStateException("broken");
            }
        });
        Object[] outcome = facade.deliver(TOPIC, message(event("UPDATE")), message(event("DELETE")), message("\"not an event\""));
        // The unreadable payload never reaches the handler, so only the first two messages count.
        assertEquals(2, calls.get());
        // The nack error wraps the handler's exception as its cause.
        assertInstanceOf(IllegalStateException.class, ((Exception) outcome[0]).getCause());
        assertEquals(ACK, outcome[1]);
        assertInstanceOf(Exception.class, outcome[2]);
    }

    @Test
    void nonDataOperationsAreAckedWithoutTheHandlerUnlessAskedFor() {
        consume(ConsumeOptions.defaults(), m -> { });
        // A marker operation and an unknown one are both acked without calling the handler, and
        // each still reports a success status.
        assertEquals(List.of(ACK, ACK), List.of(facade.deliver(TOPIC, message(event("FULL_SYNC_START")), message(event("bogus")))));
        assertEquals(0, calls.get());
        assertEquals(List.of("success", "success"), facade.produced.get("jpd-1.entity-status").stream()
                .map(m -> JsonUtils.getInstance().readValue(m.getPayload(), Map.class).get("status")).toList());

        // With includeNonDataMessages, FULL_SYNC_END goes to the handler, taking calls from 0 to
        // 1.
        consume(ConsumeOptions.merge(ConsumeOptions.defaults(), ConsumeOptions.builder().includeNonDataMessages(true).build()), m -> { });
        facade.deliver(TOPIC, message(event("FULL_SYNC_END")));
        assertEquals(1, calls.get());
    }

    @Test
    void ackTimeoutIsTheSetOneOrComputedFromTheRetries() {
        consume(ConsumeOptions.builder().ackTimeout(Duration.ofSeconds(7)).build(), m -> { });
        // An explicit ack timeout is passed on unchanged.
        assertEquals(7_000, facade.options.get(TOPIC).getAckTimeoutMs());
        consume(ConsumeOptions.defaults(), m -> { });
        assertEquals(30_000, facade.options.get(TOPIC).getAckTimeoutMs());
        // (5s + 10s + 20s + 30s + 30s + 30s) * 1.2
        consume(ConsumeOptions.builder().maxRetryAttempts(5).initialRetryInterval(Duration.ofSeconds(10)).build(), m -> { });
        assertEquals(150_000, facade.options.get(TOPIC).getAckTimeoutMs());
    }

    @Test
    void waitGrowsByTheMultiplierUpToTheMaximum() {
        WaitStrategy growing = ConsumeResultImpl.buildConfigurableExponentialWaitStrategy(ConsumeOptions.builder()
                .initialRetryInterval(Duration.ofSeconds(1)).maxRetryInterval(Duration.ofSeconds(5)).retryBackoffMultiplier(2.0).build());
        // Starting at 1 s and doubling gives 1000, 2000 and 4000, then the 5000 cap holds.
        assertEquals(List.of(1000L, 2000L, 4000L, 5000L, 5000L),
                LongStream.rangeClosed(1, 5).mapToObj(n -> growing.computeSleepTime(attempt(n))).toList());
        WaitStrategy floored = ConsumeResultImpl.buildConfigurableExponentialWaitStrategy(ConsumeOptions.builder()
                .initialRetryInterval(Duration.ofSeconds(1)).retryBackoffMultiplier(0.5).build());
        // A multiplier below 1 does not shrink the wait. Attempt 4 still waits the initial 1000
        // ms.
        assertEquals(1000L, floored.computeSleepTime(attempt(4)));
    }

    /**
     * Only the attempt number varies. The other members return fixed values.
     */
    private static Attempt<Object> attempt(long number) {
        return new Attempt<>() {
            @Override
            public Object get() {
                return null;
            }

            @Override
            public boolean hasResult() {
                return false;
            }

            @Override
            public boolean hasException() {
                return true;
            }

            @Override
            public Object getResult() {
                return null;
            }

            @Override
            public Throwable getExceptionCause() {
                return null;
            }

            @Override
            public long getAttemptNumber() {
                return number;
            }

            @Override
            public long getDelaySinceFirstAttempt() {
                return 0;
            }
        };
    }
}
