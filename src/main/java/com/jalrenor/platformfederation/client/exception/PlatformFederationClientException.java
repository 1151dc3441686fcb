/*
 * Unchecked client error. EventJobsTest expects it from refused multi-tenant consumes and from
 * calls after close.
 */
package com.jalrenor.platformfederation.client.exception;

public class PlatformFederationClientException extends RuntimeException {

    public PlatformFederationClientException(String message) {
        super(message);
    }

    public PlatformFederationClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
