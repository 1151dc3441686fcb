/*
 * Starts a FederationStandIn on free gRPC and HTTP ports, configured from "key=value" settings. It
 * also hands out client builders aimed at that server, with a fixed service identity and a token
 * valid for one hour. close stops the server.
 */
package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.model.TokenInfoModel;
import com.jalrenor.platformfederation.standin.FederationStandIn;

import java.util.Properties;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.client5.http.ServiceHttpBuilder;

/** The stand-in started in-process on free ports, and builders of clients that reach it. */
final class StandInFixture implements AutoCloseable {
    final FederationStandIn standIn;

    StandInFixture(String... settings) throws Exception {
        Properties properties = new Properties();
        // Port 0 lets the server pick free ports; builder() later reads them back through grpcPort
        // and httpPort.
        properties.setProperty("standin.grpcPort", "0");
        properties.setProperty("standin.httpPort", "0");
        for (String setting : settings) {
            // Limit 2 keeps any further '=' inside the value; a setting with no '=' leaves pair
            // with one element and fails on pair[1].
            String[] pair = setting.split("=", 2);
            properties.setProperty("standin." + pair[0], pair[1]);
        }
        standIn = FederationStandIn.start(properties);
    }

    PlatformFederationClientBuilder builder() {
        // Set on every call because the property is JVM-wide and ReadinessTest also rewrites it.
        System.setProperty(ServiceHttpBuilder.ROUTER_URL_PROPERTY, "http://localhost:" + standIn.httpPort());
        return PlatformFederationClientBuilderImpl.newBuilder()
                .routerPort(standIn.grpcPort())
                .serviceIdSupplier(() -> "svc-id")
                .serviceName("svc")
                .nodeId("node-1")
                .tokenProvider(request -> TokenInfoModel.builder()
                        .tokenValue("token").expirationTimestampMs(System.currentTimeMillis() + 3_600_000).build());
    }

    static TenantContextProvider tenant(String tenantId) {
        // Reports tenancy as always enabled with the given id, which lets a test pick the tenant a
        // client acts for.
        return new TenantContextProvider() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public String getTenantId() {
                return tenantId;
            }
        };
    }

    @Override
    public void close() throws Exception {
        standIn.close();
    }
}
