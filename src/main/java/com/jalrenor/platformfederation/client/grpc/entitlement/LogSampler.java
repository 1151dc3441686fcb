package com.jalrenor.platformfederation.client.grpc.entitlement;

import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;

import lombok.Getter;

/**
 * Per-key sampling of {@code log.warn(...)} invocations using a Guava
 * {@link com.google.common.cache.Cache Cache&lt;String, Boolean&gt;} with
 * {@code expireAfterWrite(interval)} as the membership store.
 *
 * <p>A key counts as "logged" while it is in the cache. The first {@link #shouldLog} call per key
 * returns {@code true} and writes the key; subsequent calls within {@code interval} see a hit and
 * return {@code false}. After {@code interval} from the write, the entry expires and the next call
 * returns {@code true} again.
 */
public class LogSampler {

    @Getter
    private final Duration interval;

    private final Cache<String, Boolean> recentlyLoggedKeys;

    public LogSampler(Duration interval) {
        this(interval, Ticker.systemTicker());
    }

    /** Test-only constructor with an injectable {@link Ticker}. */
    LogSampler(Duration interval, Ticker ticker) {
        this.interval = interval;
        this.recentlyLoggedKeys = CacheBuilder.newBuilder()
                .expireAfterWrite(interval)
                .ticker(ticker)
                .build();
    }

    /** See the class doc for the contract. {@code null}/empty keys return {@code false}; never throws. */
    public boolean shouldLog(String key) {
        // Empty keys are refused so that unresolved tenants do not share one sampling slot.
        if (key == null || key.isEmpty()) {
            return false;
        }
        // putIfAbsent is atomic on the cache's map view, so under concurrent calls only one caller
        // per key per interval sees true.
        return recentlyLoggedKeys.asMap().putIfAbsent(key, Boolean.TRUE) == null;
    }
}
