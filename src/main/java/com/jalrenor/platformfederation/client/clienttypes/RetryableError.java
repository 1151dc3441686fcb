package com.jalrenor.platformfederation.client.clienttypes;

/**
 * Thrown by a consume handler to have its message retried.
 */
public class RetryableError extends RuntimeException {

    public RetryableError(String message) {
        super(message);
    }

    public RetryableError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * True when {@code t} or one of its causes is a RetryableError.
     */
    public static boolean isRetryable(Throwable t) {
        for (Throwable cur = t; cur != null; cur = cur.getCause() == cur ? null : cur.getCause()) {
            if (cur instanceof RetryableError) {
                return true;
            }
        }
        return false;
    }
}
