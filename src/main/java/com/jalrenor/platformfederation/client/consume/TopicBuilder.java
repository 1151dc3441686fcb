package com.jalrenor.platformfederation.client.consume;

import org.jalrenor.eventing.facade.TopicId;

/**
 * Helper to build topic names for different event types in the Federation Client SDK.
 * Topics are namespaced globally and follow consistent naming conventions.
 */
public class TopicBuilder {
    
    private static final String TOPIC_NAMESPACE = "platformfed";
    private static final String PROPAGATED_EVENTS_SUFFIX = ".consumption";
    private static final String CONTROL_TOPIC_NAME = "control";
    private static final String CONTROL_TOPIC_SUFFIX = ".control";
    private static final String ENTITY_STATUS_SUFFIX = ".entity-status";
    private static final String TOPOLOGY_TOPIC_NAME = "topology";
    private static final String ENTITLEMENT_CHANGE_TOPIC_NAME = "entitlementChange";

    /**
     * Build topic name for propagated entity events.
     * Format: platformfed.<fullEntityType><suffix>
     * Example: platformfed.artifactory.docker.consumption
     * Note: Topics are namespaced globally
     *
     * @param tenantId Tenant identifier (unused)
     * @param entityType Full qualified entity type (e.g., "artifactory.docker")
     * @return TopicId for propagated events
     */
    public TopicId buildPropagatedEntityTopicId(String tenantId, String entityType) {
        // tenantId is not used, so every tenant shares the same topic per entity type, e.g.
        // "artifactory.docker" gives namespace "platformfed", name
        // "artifactory.docker.consumption".
        String name = entityType + PROPAGATED_EVENTS_SUFFIX;
        return TopicId.builder()
                .namespace(TOPIC_NAMESPACE)
                .name(name)
                .build();
    }

    /**
     * Build topic name for control events.
     * Format: platformfed.control
     * Note: Topics are namespaced globally
     *
     * @param tenantId Tenant identifier (unused)
     * @return TopicId for control events
     */
    public TopicId buildControlTopicId(String tenantId) {
        // CONTROL_TOPIC_SUFFIX is not used here; the name is the bare "control".
        String name = CONTROL_TOPIC_NAME;
        return TopicId.builder()
                .namespace(TOPIC_NAMESPACE)
                .name(name)
                .build();
    }

    /**
     * Build topic name for entity status events.
     * Format: platformfed.<sourceJpdId>.entity-status
     * Example: platformfed.artifactory-jpd-5d6e7f.entity-status
     * Note: Topics are namespaced globally
     *
     * @param tenantId Tenant identifier (unused)
     * @param sourceJpdId Source JPD identifier that should publish status updates
     * @return TopicId for entity status events
     */
    public TopicId buildEntityStatusTopicId(String tenantId, String sourceJpdId) {
        // Topic names depend on sourceJpdId alone; a null id produces the name
        // "null.entity-status".
        String name = sourceJpdId + ENTITY_STATUS_SUFFIX;
        return TopicId.builder()
                .namespace(TOPIC_NAMESPACE)
                .name(name)
                .build();
    }

    /**
     * Build topic name for system-level topology events.
     * Format: platformfed.topology
     * Note: This is NOT tenant-specific; it's a system-level topic
     *
     * @return TopicId for system topology events
     */
    public TopicId buildTopologyTopicId() {
        String name = TOPOLOGY_TOPIC_NAME;
        return TopicId.builder()
                .namespace(TOPIC_NAMESPACE)
                .name(name)
                .build();
    }

    /**
     * Build topic name for system-level entitlement change events.
     * Format: platformfed.entitlementChange
     * Note: This is NOT tenant-specific; it's a system-level topic.
     *
     * @return TopicId for entitlement change events
     */
    public TopicId buildEntitlementChangeTopicId() {
        String name = ENTITLEMENT_CHANGE_TOPIC_NAME;
        return TopicId.builder()
                .namespace(TOPIC_NAMESPACE)
                .name(name)
                .build();
    }

    /**
     * Build full entity type from service and entity type.
     * Format: <serviceName>.<entityType>
     * Example: artifactory.docker
     *
     * @param serviceName Service name (e.g., "artifactory")
     * @param entityType Entity type (e.g., "docker")
     * @return Full qualified entity type
     */
    public static String buildFullEntityType(String serviceName, String entityType) {
        // No validation: a null part becomes the text "null", and a name already containing dots
        // is joined as is.
        return serviceName + "." + entityType;
    }
}
