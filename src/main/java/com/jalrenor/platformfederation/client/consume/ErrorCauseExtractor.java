package com.jalrenor.platformfederation.client.consume;

/**
 * Utility for extracting a meaningful error message from a potentially deep exception cause chain.
 *
 * <p>Algorithm: walk the cause chain to the deepest (innermost) throwable, extract its message,
 * strip any embedded stack trace (starts at the first newline) and trim whitespace.
 * Falls back to the class name when the message is null.
 */
public final class ErrorCauseExtractor {

    /** Maximum number of cause-chain levels to walk to avoid infinite loops on cyclic chains. */
    static final int MAX_DEPTH = 50;

    private ErrorCauseExtractor() {}

    /**
     * Extracts a clean error message from a throwable's cause chain.
     *
     * @param throwable the throwable (may be null)
     * @return a concise error message string, or empty string if throwable is null
     */
    public static String extractRootCause(Throwable throwable) {
        if (throwable == null) return "";

        // Walk to the deepest cause (innermost)
        Throwable root = throwable;
        // The depth cap bounds longer cycles such as A→B→A, which the self-reference check alone
        // would not stop; after 50 steps the current throwable is used.
        for (int i = 0; i < MAX_DEPTH; i++) {
            Throwable inner = root.getCause();
            if (inner == null || inner == root) break; // guard: null or self-reference
            root = inner;
        }

        String msg = root.getMessage();
        if (msg == null) {
            // The class name stands in only for a null message; an empty message yields an empty
            // result.
            msg = root.getClass().getName();
        }

        // Strip embedded stack trace (appears after first '\n')
        int newlineIdx = msg.indexOf('\n');
        if (newlineIdx >= 0) {
            // For "Timeout\n\tat x.y" this keeps "Timeout" before trimming.
            msg = msg.substring(0, newlineIdx);
        }
        return msg.trim();
    }
}
