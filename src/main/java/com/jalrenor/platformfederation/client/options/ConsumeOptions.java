/*
 * Keeps every setting as a nullable field so that an unset value can be told apart from an
 * explicit one. merge combines several option objects field by field, taking the last non-null
 * value for each. The getters then substitute defaults for unset fields: 3 retries, 1 s initial
 * interval, 30 s maximum interval, a multiplier of 2.0, 2 min elapsed time, 100 per batch, a 5 s
 * error delay and false for non-data messages. ackTimeout, jsonUtils and objectMapper have no
 * default and read as null.
 */
package com.jalrenor.platformfederation.client.options;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.function.Function;

import lombok.Builder;

import org.jalrenor.common.JsonUtils;

/**
 * Options of a consumer. A value left unset reads as its default; the ack timeout stays null
 * unless set, and is then computed from the retry settings.
 */
@Builder
public class ConsumeOptions {
    /**
     * Boxed types let null mean unset, so merge can keep an earlier explicit 0 or false from being
     * lost to a later option that left the field unset.
     */
    private final Integer maxRetryAttempts;
    private final Duration initialRetryInterval;
    private final Duration maxRetryInterval;
    private final Double retryBackoffMultiplier;
    private final Duration maxRetryElapsedTime;
    private final Duration ackTimeout;
    private final Integer maxBatchSize;
    private final Duration errorRetryDelay;
    private final Boolean includeNonDataMessages;
    private final JsonUtils jsonUtils;
    private final ObjectMapper objectMapper;

    public static ConsumeOptions defaults() {
        return builder().build();
    }

    /**
     * Merges options in order: a value set in a later option wins over earlier ones and the defaults.
     */
    public static ConsumeOptions merge(ConsumeOptions... options) {
        // A null or empty varargs array yields plain defaults. A null element inside a non-empty
        // array is skipped by last.
        if (options == null || options.length == 0) {
            return defaults();
        }
        // For example, merging A with maxRetryAttempts 5 and B with only maxBatchSize 10 gives 5
        // attempts and batch size 10. Every other field stays null and reads as its default.
        return builder()
                .maxRetryAttempts(last(options, o -> o.maxRetryAttempts))
                .initialRetryInterval(last(options, o -> o.initialRetryInterval))
                .maxRetryInterval(last(options, o -> o.maxRetryInterval))
                .retryBackoffMultiplier(last(options, o -> o.retryBackoffMultiplier))
                .maxRetryElapsedTime(last(options, o -> o.maxRetryElapsedTime))
                .ackTimeout(last(options, o -> o.ackTimeout))
                .maxBatchSize(last(options, o -> o.maxBatchSize))
                .errorRetryDelay(last(options, o -> o.errorRetryDelay))
                .includeNonDataMessages(last(options, o -> o.includeNonDataMessages))
                .jsonUtils(last(options, o -> o.jsonUtils))
                .objectMapper(last(options, o -> o.objectMapper))
                .build();
    }

    /**
     * Scans from the last option backwards and returns the first non-null value. It returns null
     * when all options leave the field unset or are null.
     */
    private static <V> V last(ConsumeOptions[] options, Function<ConsumeOptions, V> field) {
        for (int i = options.length - 1; i >= 0; i--) {
            V value = options[i] == null ? null : field.apply(options[i]);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public int getMaxRetryAttempts() {
        return maxRetryAttempts != null ? maxRetryAttempts : 3;
    }

    public Duration getInitialRetryInterval() {
        return initialRetryInterval != null ? initialRetryInterval : Duration.ofSeconds(1);
    }

    public Duration getMaxRetryInterval() {
        return maxRetryInterval != null ? maxRetryInterval : Duration.ofSeconds(30);
    }

    public double getRetryBackoffMultiplier() {
        return retryBackoffMultiplier != null ? retryBackoffMultiplier : 2.0;
    }

    public Duration getMaxRetryElapsedTime() {
        return maxRetryElapsedTime != null ? maxRetryElapsedTime : Duration.ofMinutes(2);
    }

    /**
     * Unlike the other getters this one supplies no default, so callers must handle null.
     */
    public Duration getAckTimeout() {
        return ackTimeout;
    }

    public int getMaxBatchSize() {
        return maxBatchSize != null ? maxBatchSize : 100;
    }

    public Duration getErrorRetryDelay() {
        return errorRetryDelay != null ? errorRetryDelay : Duration.ofSeconds(5);
    }

    /**
     * Unboxing only after the null check avoids a NullPointerException. An unset value reads as
     * false.
     */
    public boolean isIncludeNonDataMessages() {
        return includeNonDataMessages != null && includeNonDataMessages;
    }

    public JsonUtils getJsonUtils() {
        return jsonUtils;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
