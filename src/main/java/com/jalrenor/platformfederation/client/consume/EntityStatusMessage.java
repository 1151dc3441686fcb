package com.jalrenor.platformfederation.client.consume;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
class EntityStatusMessage {
    
    @JsonProperty("entityId")
    private String entityId;
    
    @JsonProperty("entityType")
    private String entityType;
    
    @JsonProperty("status")
    private String status;
    
    @JsonProperty("message")
    private String message; // Human-readable status message or error details
    
    @JsonProperty("timestamp")
    private Instant timestamp;
    
    /**
     * A primitive long, so an absent value serializes as 0 rather than null.
     */
    @JsonProperty("updatedTimestamp")
    private long updatedTimestamp; // Timestamp from the original entity
    
    @JsonProperty("sourceJpdId")
    private String sourceJpdId; // Source JPD

    @JsonProperty("fullSyncJobId")
    private String fullSyncJobId; // Full sync job ID
}
