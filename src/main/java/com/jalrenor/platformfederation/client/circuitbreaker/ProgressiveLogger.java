package com.jalrenor.platformfederation.client.circuitbreaker;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Log-level tracker that produces progressively less frequent output during sustained
 * failures and resets when calls succeed again.
 *
 * <p>Used to limit log verbosity when a downstream service is persistently failing,
 * e.g., during a circuit breaker outage where many calls are rejected.</p>
 *
 * <p><strong>Threading:</strong> All mutable state uses {@link AtomicLong} and
 * {@link AtomicReference} with lock-free CAS updates. {@link #logRejection} on the
 * hot path (every rejected call) does one atomic increment plus one optional CAS on
 * {@code lastErrorLog} at the throttle boundary (at most one successful CAS per
 * interval regardless of call rate). {@link #reset} takes no locks.</p>
 *
 * <ul>
 *   <li><strong>First occurrence (count = 1):</strong> WARN — state change, noteworthy</li>
 *   <li><strong>Powers of two (count = 2, 4, 8, 16, ...):</strong> INFO</li>
 *   <li><strong>All other subsequent (3, 5, 6, 7, ...):</strong> DEBUG</li>
 *   <li><strong>Recovery:</strong> no log here; the caller logs the state transition at INFO</li>
 *   <li><strong>Upstream error (at most once per {@code errorLogInterval}):</strong>
 *       ERROR with the error detail, then silent for the interval</li>
 * </ul>
 *
 * <p>The upstream error is logged at ERROR — not WARN — because it represents
 * persistent downstream service failure requiring operator attention, not just a
 * local circuit breaker rejection. The ERROR cadence is controlled by the
 * {@code errorLogInterval} constructor argument so high-traffic callers can tune
 * how quickly the error line is emitted during a sustained outage. Pass null,
 * a zero or a negative duration to disable the periodic error log entirely.</p>
 *
 * @see CircuitBreakerInterceptor
 */
public class ProgressiveLogger {

    private final AtomicLong rejectionCount = new AtomicLong(0);
    private final AtomicReference<Instant> lastErrorLog = new AtomicReference<>(null);
    /** Minimum interval between ERROR log lines during a persistent failure, or null when
     * the periodic error log is disabled. */
    private final Duration errorLogInterval;
    private final Supplier<Instant> clock;

    /**
     * Creates a new progressive logger.
     *
     * @param errorLogInterval minimum interval between ERROR log lines during a persistent
     *                         failure, or null/zero/negative to disable the periodic error log.
     *                         The first rejection always logs at WARN regardless of this setting.
     */
    public ProgressiveLogger(Duration errorLogInterval) {
        this(errorLogInterval, Instant::now);
    }

    /**
     * Package-private constructor that accepts a pluggable clock for testing the logging-
     * threshold throttle without wall-clock sleeps. Production code uses the public
     * {@link #ProgressiveLogger(Duration)} constructor, which defaults to
     * {@link Instant#now()}.
     *
     * @param errorLogInterval minimum interval between ERROR log lines, or null/zero/negative to disable
     * @param clock            supplier of the current time
     */
    ProgressiveLogger(Duration errorLogInterval, Supplier<Instant> clock) {
        var valid = errorLogInterval != null
                && !errorLogInterval.isNegative()
                && !errorLogInterval.isZero();
        // null, zero and negative all collapse to null, so later code only has to check for null
        // to skip the ERROR log.
        this.errorLogInterval = valid ? errorLogInterval : null;
        this.clock = clock;
    }

    /**
     * Logs a rejection with progressive reduction: the first at WARN, power-of-two counts at INFO,
     * intermediate counts at DEBUG, and an ERROR at most once per {@code errorLogInterval}
     * during a sustained outage.
     *
     * @param logger the logger to use
     * @param cbName the circuit breaker name
     * @param context context (e.g., tenant/operation)
     */
    public void logRejection(Logger logger, String cbName, String context) {
        logRejection(logger, cbName, context, null);
    }

    /**
     * Logs a rejection with progressive reduction: the first at WARN, power-of-two counts at INFO,
     * intermediate counts at DEBUG, and an ERROR at most once per {@code errorLogInterval}
     * during a sustained outage.
     *
     * @param logger the logger to use
     * @param cbName the circuit breaker name
     * @param context context (e.g., tenant/operation)
     * @param upstreamError description of the last upstream error that caused the circuit to trip,
     *                      or null if unknown
     */
    public void logRejection(Logger logger, String cbName, String context,
                             String upstreamError) {
        // The counter is shared by concurrent rejections; each caller gets a distinct count, so
        // exactly one caller sees count 1 and logs WARN.
        long count = rejectionCount.incrementAndGet();

        if (count == 1) {
            logger.warn("Circuit breaker {}: request rejected for {} (consecutive: {})",
                    cbName, context, count);
        } else if (isPowerOfTwo(count)) {
            logger.info("Circuit breaker {}: request rejected for {} (consecutive: {})",
                    cbName, context, count);
        } else if (logger.isDebugEnabled()) {
            logger.debug("Circuit breaker {}: request rejected for {} (consecutive: {})",
                    cbName, context, count);
        }

        // Periodic upstream error logged at ERROR - indicates persistent downstream failure
        if (errorLogInterval != null && count > 1) {
            Instant now = clock.get();
            Instant last = lastErrorLog.get();
            // With an interval of 60s, a line last logged at 10:00:00 allows the next one at
            // 10:01:00 or later. A clock going backwards gives a negative duration and suppresses
            // the line.
            if (last == null || Duration.between(last, now).compareTo(errorLogInterval) >= 0) {
                // The CAS lets only one of several racing threads that read the same last value
                // emit the ERROR line for that interval.
                if (lastErrorLog.compareAndSet(last, now)) {
                    if (upstreamError != null) {
                        logger.error("Circuit breaker {}: persistent failure for {}, {} consecutive rejections; last upstream error: {}",
                                cbName, context, count, upstreamError);
                    } else {
                        logger.error("Circuit breaker {}: persistent failure for {}, {} consecutive rejections",
                                cbName, context, count);
                    }
                }
            }
        }
    }

    /**
     * Resets the rejection counter on success. The caller logs the state transition at INFO.
     */
    public void reset() {
        // Clearing lastErrorLog means the next outage may log ERROR on its second rejection. reset
        // does not run atomically with logRejection, so a racing rejection may land just before or
        // after it.
        rejectionCount.set(0);
        lastErrorLog.set(null);
    }

    /**
     * Gets the current rejection count.
     *
     * @return the number of consecutive rejections
     */
    long getRejectionCount() {
        return rejectionCount.get();
    }

    private static boolean isPowerOfTwo(long n) {
        // n & (n - 1) clears the lowest set bit: 8 & 7 = 0, so 8 counts, while 6 & 5 = 4, so 6
        // does not. The n > 0 check stops 0 from matching.
        return n > 0 && (n & (n - 1)) == 0;
    }
}
