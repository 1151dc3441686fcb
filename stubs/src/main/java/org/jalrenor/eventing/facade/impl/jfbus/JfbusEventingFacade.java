// Stand-in for the maker's eventing library (not served by any registry): the
// eventing facade over the broker client. Each subscription is polled on a thread of its own.
package org.jalrenor.eventing.facade.impl.jfbus;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.facade.Cancellable;
import org.jalrenor.eventing.facade.ConsumeOptions;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.MessageBatch;
import org.jalrenor.eventing.facade.TopicId;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;

@Slf4j
@Builder
public class JfbusEventingFacade implements EventingFacade {
    private static final long POLL_INTERVAL_MS = 100;

    private final JfbusBrokerClient brokerClient;
    private final TenantContextProvider tenantContextProvider;
    private final String callerUserAgent;

    /** Publishes the messages; one without a tenant takes the enabled tenant context's. */
    @Override
    public void produce(List<Message> messages, TopicId topic) {
        String tenantId = tenantContextProvider != null && tenantContextProvider.isEnabled()
                ? tenantContextProvider.getTenantId() : null;
        brokerClient.publish(topic, messages.stream()
                .map(m -> m.getTenantId() == null && tenantId != null ? m.toBuilder().tenantId(tenantId).build() : m)
                .toList());
    }

    /**
     * Registers the subscription before returning, so that nothing published afterwards is missed,
     * then polls it until cancelled. After each batch the messages acked or nacked without a gap
     * from its start are committed; the rest are fetched again after the error retry delay.
     */
    @Override
    public Cancellable consume(TopicId topic, String subscriptionKey, ConsumeOptions options,
                               Consumer<MessageBatch> batchHandler) {
        brokerClient.fetch(topic, subscriptionKey, options.getInitialPosition(), 0);
        CountDownLatch cancelled = new CountDownLatch(1);
        Thread poller = new Thread(() -> poll(topic, subscriptionKey, options, batchHandler, cancelled),
                "jfbus-" + callerUserAgent + "-" + subscriptionKey);
        poller.setDaemon(true);
        poller.start();
        return () -> {
            cancelled.countDown();
            if (Thread.currentThread() != poller) {
                try {
                    poller.join(TimeUnit.SECONDS.toMillis(10));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
    }

    private void poll(TopicId topic, String subscriptionKey, ConsumeOptions options,
                      Consumer<MessageBatch> batchHandler, CountDownLatch cancelled) {
        long waitMs = 0;
        try {
            while (!cancelled.await(waitMs, TimeUnit.MILLISECONDS)) {
                try {
                    List<Message> fetched = brokerClient.fetch(topic, subscriptionKey, options.getInitialPosition(), options.getMaxBatchSize());
                    if (fetched.isEmpty() || cancelled.getCount() == 0) {
                        waitMs = POLL_INTERVAL_MS;
                        continue;
                    }
                    int settled = deliver(fetched, batchHandler);
                    if (settled > 0) {
                        brokerClient.commit(topic, subscriptionKey, fetched.get(settled - 1).getOffset() + 1);
                    }
                    waitMs = settled < fetched.size() ? options.getErrorRetryDelayMs() : 0;
                } catch (RuntimeException e) {
                    log.warn("Consumer {} on {}: {}", subscriptionKey, topic.getName(), e.getMessage());
                    waitMs = options.getErrorRetryDelayMs();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Hands the batch to the handler; returns how many messages from its start were settled. */
    private int deliver(List<Message> fetched, Consumer<MessageBatch> batchHandler) {
        AtomicIntegerArray settled = new AtomicIntegerArray(fetched.size());
        List<Message> messages = IntStream.range(0, fetched.size())
                .mapToObj(i -> fetched.get(i).toBuilder().commitFunc(error -> settled.set(i, 1)).build())
                .toList();
        MessageBatch batch = new MessageBatch() {
            @Override
            public List<Message> getMessages() {
                return messages;
            }

            @Override
            public void commit() {
                IntStream.range(0, settled.length()).forEach(i -> settled.set(i, 1));
            }
        };
        try {
            batchHandler.accept(batch);
        } catch (RuntimeException e) {
            log.warn("Batch handler failed: {}", e.getMessage(), e);
        }
        int count = 0;
        while (count < settled.length() && settled.get(count) == 1) {
            count++;
        }
        return count;
    }
}
