package com.jalrenor.platformfederation.client.http;

import com.jalrenor.platformfederation.client.version.PlatformFederationVersion;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * HTTP request interceptor that adds common headers (User-Agent, Service-Id, Node-Id) to all outgoing
 * requests.
 */
public class HeadersRequestInterceptor implements HttpRequestInterceptor {

    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String SERVICE_ID_HEADER = "X-JFrog-Service-Id";
    private static final String NODE_ID_HEADER = "X-JFrog-Node-Id";

    private final String nodeId;
    private final Supplier<String> serviceIdSupplier;
    private final String userAgent;

    /**
     * Creates an interceptor that adds common headers to outgoing HTTP requests.
     *
     * @param nodeId             identifier for this Platform Federation node instance
     * @param serviceIdSupplier  supplier of the service identifier added to X-JFrog-Service-Id
     * @param callerUserAgent    caller-supplied User-Agent prefix (may be null or blank). When present, the
     *                           value sent on every request is
     *                           {@code "<callerUA> Platform Federation Java Client/<version>"}; otherwise the
     *                           standard {@code "Platform Federation Java Client/<version>"} identifier is sent.
     */
    public HeadersRequestInterceptor(String nodeId, Supplier<String> serviceIdSupplier, String callerUserAgent) {
        this.nodeId = nodeId;
        this.serviceIdSupplier = serviceIdSupplier;
        this.userAgent = buildUserAgent(callerUserAgent);
    }

    /**
     * Builds the {@link #userAgent} value from the caller's prefix and the current version.
     * Called once at construction and prepends the prefix only when present.
     */
    private static String buildUserAgent(String callerUserAgent) {
        var version = PlatformFederationVersion.current();
        // The version is read once here; the User-Agent does not change for the life of the
        // interceptor.
        String pfedClient = String.format("Platform Federation Java Client/%s", version.getVersion());
        if (StringUtils.isNotBlank(callerUserAgent)) {
            // A caller prefix of "MyApp/2" gives "MyApp/2 Platform Federation Java
            // Client/<version>"; a blank prefix is dropped and only the client identifier is sent.
            return callerUserAgent + " " + pfedClient;
        }
        return pfedClient;
    }

    @Override
    public void process(HttpRequest httpRequest, EntityDetails entityDetails, HttpContext httpContext) {
        // The service id is fetched on each request, so a changed supplier value takes effect
        // without rebuilding the client.
        httpRequest.setHeader(SERVICE_ID_HEADER, serviceIdSupplier.get());
        httpRequest.setHeader(NODE_ID_HEADER, nodeId);
        // setHeader replaces any User-Agent set earlier in the chain instead of adding a second
        // one.
        httpRequest.setHeader(USER_AGENT_HEADER, userAgent);
    }
}
