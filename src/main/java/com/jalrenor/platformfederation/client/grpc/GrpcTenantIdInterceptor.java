/*
 * Wraps each outgoing gRPC call so that, when the call starts, the current tenant ID is added to
 * its metadata. The tenant is read from the provider at each call's start, not when the
 * interceptor is built, so one interceptor serves calls for different tenants. The header is only
 * added when the provider is non-null, enabled and yields a non-blank ID. Otherwise the call
 * proceeds unchanged.
 */
package com.jalrenor.platformfederation.client.grpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.TenantContextProvider;

/**
 * Adds the X-JFrog-Tenant-Id header to gRPC calls when the tenant context is enabled; the gRPC twin
 * of {@link com.jalrenor.platformfederation.client.http.TenantIdRequestInterceptor}. A blank tenant
 * ID leaves the header off.
 */
public class GrpcTenantIdInterceptor implements ClientInterceptor {

    /**
     * gRPC stores metadata key names in lower case. The ASCII marshaller requires the tenant ID to
     * be ASCII text.
     */
    private static final Metadata.Key<String> TENANT_ID_HEADER =
            Metadata.Key.of("X-JFrog-Tenant-Id", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * May be null, in which case no call gets the header.
     */
    private final TenantContextProvider tenantContextProvider;

    public GrpcTenantIdInterceptor(TenantContextProvider tenantContextProvider) {
        this.tenantContextProvider = tenantContextProvider;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
            MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                // The null check comes before isEnabled, so a client built without a tenant
                // provider never dereferences it.
                if (tenantContextProvider != null && tenantContextProvider.isEnabled()) {
                    String tenantId = tenantContextProvider.getTenantId();
                    if (StringUtils.isNotBlank(tenantId)) {
                        headers.put(TENANT_ID_HEADER, tenantId);
                    }
                }
                // Headers are sent when the delegate starts, so they must be changed before this
                // call for the header to go out.
                super.start(responseListener, headers);
            }
        };
    }
}
