package com.jalrenor.platformfederation.client.options;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.common.JsonUtils;

/**
 * Options of a full-sync handler: the ack timeout of the control consumer and the JSON mapping of
 * the entities (a JsonUtils wins over an ObjectMapper).
 */
@Getter
@Builder
public class FullSyncOptions {
    /**
     * Ten minutes unless the builder sets another value. There is no merge here, as there is for
     * ConsumeOptions.
     */
    @Builder.Default
    private final Duration ackTimeout = Duration.ofMinutes(10);
    private final JsonUtils jsonUtils;
    private final ObjectMapper objectMapper;

    public static FullSyncOptions defaults() {
        return builder().build();
    }
}
