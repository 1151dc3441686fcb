package com.jalrenor.platformfederation.client.clienttypes;

import org.apache.commons.lang3.exception.ExceptionUtils;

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
        // Walks the whole cause chain and matches subclasses, so a wrapped RetryableError still
        // counts. Null gives false.
        return ExceptionUtils.indexOfType(t, RetryableError.class) >= 0;
    }
}
