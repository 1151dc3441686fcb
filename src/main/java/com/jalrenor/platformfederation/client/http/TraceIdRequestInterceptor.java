package com.jalrenor.platformfederation.client.http;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Adds Trace ID to Apache HTTP requests.
 * <p>
 * This interceptor uses the Supplier to get the current trace ID dynamically for each request.
 * <p>
 * Header is only added if trace ID is not blank.
 * Supplier can return null to indicate no trace ID should be added, which is valid.
 */
public class TraceIdRequestInterceptor implements HttpRequestInterceptor {

    private static final String UBER_TRACE_ID_HEADER = "uber-trace-id";

    private final Supplier<String> traceIdSupplier;

    public TraceIdRequestInterceptor(Supplier<String> traceIdSupplier) {
        this.traceIdSupplier = traceIdSupplier;
    }

    @Override
    public void process(HttpRequest httpRequest, EntityDetails entityDetails, HttpContext httpContext) {
        // Use Supplier to get trace ID per request, allowing per-request trace tracking
        // Supplier can return null, which is a valid value indicating no trace ID is available
        if (traceIdSupplier != null) {
            String traceId = traceIdSupplier.get();
            // A blank or null trace id leaves any existing header in place; only non-blank ids
            // overwrite it.
            if (StringUtils.isNotBlank(traceId)) {
                httpRequest.setHeader(UBER_TRACE_ID_HEADER, traceId);
            }
        }
    }
}
