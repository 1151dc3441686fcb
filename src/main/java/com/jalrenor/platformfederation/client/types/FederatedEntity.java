/*
 * Holds one replicated entity, with its current and previous payloads and timestamps, version,
 * operation, source ID, full-sync job ID and metadata. Lombok generates the accessors, equals and
 * hashCode, and Jackson maps the annotated fields to snake_case names.
 */
package com.jalrenor.platformfederation.client.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Data;

/**
 * This class represents the basic unit of replication.
 */

@Data
public class FederatedEntity {
    private String id;
    private byte[] data;
    @JsonProperty("last_modified")
    private long lastModified;
    @JsonProperty("previous_data")
    private byte[] previousData;
    @JsonProperty("previous_last_modified")
    private long previousLastModified;
    private int version;
    private String operation;
    private String sourceJpdId;
    @JsonProperty("full_sync_job_id")
    private String fullSyncJobId;
    private Map<String, String> metadata;
}
