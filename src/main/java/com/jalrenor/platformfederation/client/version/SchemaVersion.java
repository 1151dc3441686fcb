package com.jalrenor.platformfederation.client.version;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.facade.Message;

/**
 * Handles schema versioning for Platform Federation messages.
 * <p>
 * Incoming messages are checked against the schema version of their topic;
 * outgoing messages get the topic's schema version header added.
 */
@Slf4j
public final class SchemaVersion {

    /**
     * Header key for schema version on messages.
     */
    public static final String HEADER = "x-pfed-schema-version";

    /**
     * Header key for version mismatch policy on messages.
     * Allows overriding the default policy for a topic on a per-message basis.
     */
    public static final String POLICY_HEADER = "x-pfed-version-policy";

    /**
     * Current global schema version.
     */
    public static final int CURRENT_VERSION = 1;

    private SchemaVersion() {
        // utility class
    }

    /**
     * Result of a version check on an incoming message.
     */
    public enum CheckResult {
        /**
         * The version matches. Caller should proceed with processing.
         */
        VALID,
        /**
         * The version mismatches, and the effective policy is SKIP.
         * Caller should acknowledge the message without processing it.
         */
        SKIP,
        /**
         * The version mismatches, and the effective policy is BLOCK.
         * Caller should not process the message.
         */
        BLOCK
    }

    /**
     * Processes a batch of messages with schema version checks.
     * <p>
     * Iterates over the messages, checking each one against the given topic.
     * <ul>
     *   <li>{@link CheckResult#VALID} &rarr; calls {@code onValid}</li>
     *   <li>{@link CheckResult#SKIP} &rarr; calls {@code onSkip} (acknowledge without processing)</li>
     *   <li>{@link CheckResult#BLOCK} &rarr; logs a warning and stops processing the batch</li>
     * </ul>
     *
     * @param messages   the messages to process
     * @param topic      the federation topic used for version checking
     * @param onValid    action for valid messages (process normally)
     * @param onSkip     action for skipped messages (acknowledge without processing)
     * @param logContext context label for log messages
     * @return the number of messages processed (valid + skipped)
     */
    public static int processMessagesWithVersionCheck(List<Message> messages,
                                                       FederationTopic topic,
                                                       Consumer<Message> onValid,
                                                       Consumer<Message> onSkip,
                                                       String logContext) {
        int processed = 0;
        for (Message msg : messages) {
            // Returns at the first BLOCK, so messages after it never reach onValid or onSkip.
            CheckResult checkResult = check(msg, topic);
            switch (checkResult) {
                case VALID:
                    onValid.accept(msg);
                    // Skipped messages count as processed too, which lets the caller treat the
                    // first processed messages as handled.
                    processed++;
                    break;
                case SKIP:
                    onSkip.accept(msg);
                    processed++;
                    break;
                case BLOCK:
                    log.warn("Schema version BLOCK encountered for {}, messageKey={}, stopping batch processing. " +
                                    "Processed {} messages, {} remaining will be redelivered.",
                            logContext, msg.getKey(), processed, messages.size() - processed);
                    return processed;
            }
        }
        // Reached only when no message blocked, so this always equals messages.size().
        return processed;
    }

    /**
     * Checks the schema version of an incoming message against the expected version for a topic.
     *
     * @param msg   the message to check
     * @param topic the federation topic the message belongs to
     * @return {@link CheckResult#VALID} if the version matches,
     *         or the topic's effective policy otherwise (with a per-message override taken into account).
     */
    public static CheckResult check(Message msg, FederationTopic topic) {
        // Returns 0 for a missing, empty or non-numeric header, so all of those are
        // indistinguishable here.
        int schemaVersion = getSchemaVersion(msg);
        // Messages without a valid schema version header are treated as version 1
        if (schemaVersion == 0) {
            // Maps the 0 sentinel to 1, so a message with no header matches every topic at version
            // 1; an explicit "0" header is also treated as 1.
            schemaVersion = 1;
        }

        if (schemaVersion == topic.getVersion()) {
            return CheckResult.VALID;
        }

        // The policy is looked up only on a mismatch, so a policy header on a matching message has
        // no effect.
        VersionMismatchPolicy effectivePolicy = getEffectivePolicy(msg, topic.getMismatchPolicy());

        log.warn("Schema version mismatch on topic {}: message key={}, expected={}, actual={}, policy={}",
                topic, msg.getKey(), topic.getVersion(), schemaVersion, effectivePolicy);

        // Anything other than BLOCK yields SKIP, so SKIP is the result whenever the policy is not
        // BLOCK.
        if (effectivePolicy == VersionMismatchPolicy.BLOCK) {
            return CheckResult.BLOCK;
        }

        return CheckResult.SKIP;
    }

    /**
     * Adds the schema version header to the given headers.
     * If a schema version header already exists, it is not overwritten.
     *
     * @param headers the existing headers (may be null)
     * @param topic   the federation topic
     * @return a map containing the headers with the schema version added
     */
    public static Map<String, String> addVersionHeader(Map<String, String> headers, FederationTopic topic) {
        // Copies into a new map so the caller's map is never modified; a null input gives a map
        // holding only the version header.
        Map<String, String> result = headers != null ? new HashMap<>(headers) : new HashMap<>();
        // Preserve existing schema version header if present
        if (!result.containsKey(HEADER)) {
            result.put(HEADER, String.valueOf(topic.getVersion()));
        }
        return result;
    }

    /**
     * Extracts the schema version from a message's headers.
     * Returns 0 if no schema version header is present or it is not a number.
     */
    private static int getSchemaVersion(Message msg) {
        Map<String, String> headers = msg.getHeaders();
        if (headers == null) {
            return 0;
        }
        String versionStr = headers.get(HEADER);
        if (versionStr == null || versionStr.isEmpty()) {
            return 0;
        }
        try {
            // Negative or out-of-range strings also behave like a missing header: overflow throws
            // NumberFormatException and returns 0, and a negative value mismatches.
            return Integer.parseInt(versionStr);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the effective policy for a message, taking into account
     * a per-message override from the {@link #POLICY_HEADER} header.
     * Falls back to the topic default if no override is present or valid.
     */
    private static VersionMismatchPolicy getEffectivePolicy(Message msg, VersionMismatchPolicy defaultPolicy) {
        Map<String, String> headers = msg.getHeaders();
        if (headers == null) {
            return defaultPolicy;
        }
        String override = headers.get(POLICY_HEADER);
        if (override == null || override.isEmpty()) {
            return defaultPolicy;
        }
        try {
            // Matching ignores case, so "skip" and "Block" are accepted; toUpperCase uses the
            // default locale.
            return VersionMismatchPolicy.valueOf(override.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Unknown policy value, fall back to default
            return defaultPolicy;
        }
    }
}
