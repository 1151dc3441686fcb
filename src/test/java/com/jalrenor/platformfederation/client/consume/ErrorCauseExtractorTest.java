/*
 * Checks that extractRootCause walks to the innermost cause and returns the first line of its
 * message, trimmed, or that cause's class name when it has no message, and an empty string for
 * null.
 */
package com.jalrenor.platformfederation.client.consume;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ErrorCauseExtractorTest {

    @Test
    void extractsTheInnermostCauseFirstLine() {
        Exception chain = new RuntimeException("outer", new IllegalStateException("middle", new Exception("  root cause \n\tat a.b")));
        assertEquals("root cause", ErrorCauseExtractor.extractRootCause(chain));
        assertEquals("java.lang.IllegalStateException",
                ErrorCauseExtractor.extractRootCause(new RuntimeException("outer", new IllegalStateException())));
        assertEquals("", ErrorCauseExtractor.extractRootCause(null));
    }
}
