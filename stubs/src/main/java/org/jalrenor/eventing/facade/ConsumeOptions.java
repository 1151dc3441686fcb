// Stand-in for the maker's eventing library (not served by any registry).
package org.jalrenor.eventing.facade;

import lombok.Data;

import org.jalrenor.eventing.consume.InitialPosition;

/**
 * Options of a subscription. Handlers run on the consumer's thread, so a batch is settled when its
 * handler returns; the ack timeout is kept for the broker and not enforced here.
 */
@Data
public class ConsumeOptions {
    private int ackTimeoutMs = 30_000;
    private InitialPosition initialPosition = InitialPosition.LATEST;
    private int maxBatchSize = 100;
    private int errorRetryDelayMs = 5_000;

    public static ConsumeOptions defaults() {
        return new ConsumeOptions();
    }
}
