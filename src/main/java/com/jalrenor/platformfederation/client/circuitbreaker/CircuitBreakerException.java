package com.jalrenor.platformfederation.client.circuitbreaker;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

/**
 * Runtime exception thrown when a circuit breaker is open and blocking requests.
 * This provides a cleaner abstraction than exposing Resilience4j exceptions directly.
 */
public class CircuitBreakerException extends RuntimeException {

    private final String circuitBreakerName;

    /**
     * Constructs a new CircuitBreakerException.
     *
     * @param message the detail message
     * @param circuitBreakerName the name of the circuit breaker that is open
     */
    public CircuitBreakerException(String message, String circuitBreakerName) {
        super(message);
        this.circuitBreakerName = circuitBreakerName;
    }

    /**
     * Constructs a new CircuitBreakerException with a cause.
     *
     * @param message the detail message
     * @param cause the cause (e.g., CallNotPermittedException)
     * @param circuitBreakerName the name of the circuit breaker that is open
     */
    public CircuitBreakerException(String message, Throwable cause, String circuitBreakerName) {
        super(message, cause);
        this.circuitBreakerName = circuitBreakerName;
    }

    /**
     * Returns the name of the circuit breaker that is open.
     *
     * @return the circuit breaker name
     */
    public String getCircuitBreakerName() {
        return circuitBreakerName;
    }

    /**
     * Returns true if the given throwable indicates an open circuit breaker.
     * Checks the exception type first and only falls back to the gRPC status description.
     *
     * @param t the throwable to check
     * @return true if this is a circuit breaker open condition
     */
    public static boolean isCircuitBreakerOpen(Throwable t) {
        if (t == null) {
            return false;
        }

        // Direct type checks - no string matching
        if (t instanceof CallNotPermittedException) {
            // Resilience4j throws this from acquirePermission when the breaker is OPEN, or
            // HALF_OPEN with its trial permits used up.
            return true;
        }

        // Any instance of this class counts as open, whichever constructor built it; the stored
        // name is not checked.
        if (t instanceof CircuitBreakerException) {
            return true;
        }

        // Check gRPC StatusRuntimeException for circuit breaker status
        if (t instanceof StatusRuntimeException sre) {
            // Only UNAVAILABLE is inspected; another status code whose description says "Circuit
            // breaker" still returns false.
            if (sre.getStatus().getCode() == Status.Code.UNAVAILABLE) {
                // The interceptor's synthetic rejection carries "Circuit breaker is open: ...",
                // which this substring check matches. It is case-sensitive, so rewording that text
                // stops this match.
                String description = sre.getStatus().getDescription();
                // Only as last resort: check for interceptor-generated description
                return description != null && description.contains("Circuit breaker");
            }
        }

        return false;
    }

    /**
     * Returns true if the given throwable or any of its causes indicates
     * an open circuit breaker condition.
     *
     * @param t the throwable to check
     * @return true if a circuit breaker error is present in the chain
     */
    public static boolean isCircuitBreakerError(Throwable t) {
        if (t == null) {
            return false;
        }

        if (isCircuitBreakerOpen(t)) {
            return true;
        }

        // Check if any cause in the chain is a circuit breaker error
        Throwable cause = t.getCause();
        // The walk relies on the cause chain ending in null; a cycle of causes would loop here
        // without end.
        while (cause != null) {
            if (isCircuitBreakerOpen(cause)) {
                return true;
            }
            cause = cause.getCause();
        }

        return false;
    }

    /**
     * Wraps a CallNotPermittedException in a CircuitBreakerException.
     *
     * @param e the CallNotPermittedException from Resilience4j
     * @param circuitBreakerName the name of the circuit breaker
     * @return a new CircuitBreakerException
     */
    public static CircuitBreakerException wrap(CallNotPermittedException e, String circuitBreakerName) {
        // The message embeds the name and the Resilience4j message, so it ends up containing
        // "Circuit breaker '", not the "Circuit breaker is open" text the interceptor uses.
        return new CircuitBreakerException(
                "Circuit breaker '" + circuitBreakerName + "' is open: " + e.getMessage(),
                e,
                circuitBreakerName
        );
    }
}
