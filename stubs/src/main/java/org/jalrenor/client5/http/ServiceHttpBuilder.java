// Stand-in for the maker's HTTP client library (not served by any registry): a client for one
// service behind the local router. A request with a relative path goes to the router's HTTP address
// (system property router.http.url, default http://localhost:8046) under /<serviceName>.
package org.jalrenor.client5.http;

import java.io.IOException;
import java.net.URI;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.io.CloseMode;

public class ServiceHttpBuilder extends HttpBuilder {
    public static final String ROUTER_URL_PROPERTY = "router.http.url";

    private final String serviceName;

    public ServiceHttpBuilder(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public CloseableHttpClient build() {
        URI router = URI.create(System.getProperty(ROUTER_URL_PROPERTY, "http://localhost:8046"));
        HttpHost routerHost = new HttpHost(router.getScheme(), router.getHost(), router.getPort());
        String prefix = (router.getPath() == null ? "" : router.getPath().replaceAll("/$", "")) + "/" + serviceName;
        return new RoutedHttpClient(super.build(), routerHost, prefix);
    }

    /** Sends requests that name no host to the router, under the service's path. */
    private static final class RoutedHttpClient extends CloseableHttpClient {
        private final CloseableHttpClient delegate;
        private final HttpHost routerHost;
        private final String prefix;

        RoutedHttpClient(CloseableHttpClient delegate, HttpHost routerHost, String prefix) {
            this.delegate = delegate;
            this.routerHost = routerHost;
            this.prefix = prefix;
        }

        @Override
        @SuppressWarnings("deprecation")
        protected CloseableHttpResponse doExecute(HttpHost target, ClassicHttpRequest request, HttpContext context)
                throws IOException {
            if (target == null && request.getAuthority() == null) {
                target = routerHost;
                request.setPath(prefix + request.getPath());
            }
            return delegate.execute(target, request, context);
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }

        @Override
        public void close(CloseMode closeMode) {
            delegate.close(closeMode);
        }
    }
}
