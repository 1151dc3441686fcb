package com.jalrenor.platformfederation.client.http;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.jalrenor.access.multitenant.TenantContextProvider;

/**
 * Adds X-JFrog-Tenant-Id header for multi-tenant environments using access-tenant-context library.
 * Retrieves tenantId from the TenantContextProvider and includes it in HTTP request headers.
 */
public class TenantIdRequestInterceptor implements HttpRequestInterceptor {

    private static final String TENANT_ID_HEADER_NAME = "X-JFrog-Tenant-Id";

    private final TenantContextProvider tenantContextProvider;

    /**
     * Creates an interceptor that adds tenant context to HTTP requests.
     *
     * @param tenantContextProvider provider for tenant context information using access-tenant-context
     */
    public TenantIdRequestInterceptor(TenantContextProvider tenantContextProvider) {
        this.tenantContextProvider = tenantContextProvider;
    }

    /**
     * Process the HTTP request by adding tenant context headers using access-tenant-context library.
     *
     * @param httpRequest the HTTP request
     * @param entityDetails entity details (can be null)
     * @param httpContext HTTP context
     */
    @Override
    public void process(HttpRequest httpRequest, EntityDetails entityDetails, HttpContext httpContext) {
        // Add tenant header if enabled
        if (tenantContextProvider != null && tenantContextProvider.isEnabled()) {
            // The tenant is read per request, so each request carries the tenant of the thread
            // that sends it.
            String tenantId = tenantContextProvider.getTenantId();
            // A blank id means the header is left off rather than sent empty.
            if (StringUtils.isNotBlank(tenantId)) {
                httpRequest.setHeader(TENANT_ID_HEADER_NAME, tenantId);
            }
        }
    }

}
