/*
 * Unchecked exception with a message and optional cause, so callers need not declare it.
 */
package com.jalrenor.platformfederation.client.exception;

public class FederationNotEnabledException extends RuntimeException {

    public FederationNotEnabledException(String message) {
        super(message);
    }

    public FederationNotEnabledException(String message, Throwable cause) {
        super(message, cause);
    }
}
