package com.jalrenor.platformfederation.client.clienttypes;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * A topology change notice, kept as the fields it arrived with.
 */
@Data
public class TopologyChangeDetails {
    /**
     * Every JSON field lands here in arrival order and is written back flat, not under a "details"
     * key.
     */
    @JsonAnySetter
    @JsonAnyGetter
    private Map<String, Object> details = new LinkedHashMap<>();
}
