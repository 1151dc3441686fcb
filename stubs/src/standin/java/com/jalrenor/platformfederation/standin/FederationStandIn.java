// Stand-in for the federation server, its local router and the message broker, which cannot be had
// here. It answers from its settings and keeps the broker's topics in memory; it listens on
// localhost only. Settings are system properties or "name=value" arguments (see README.md).
package com.jalrenor.platformfederation.standin;

import com.google.protobuf.Any;
import com.google.rpc.Code;
import com.google.rpc.ErrorInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.StatusProto;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient.WireMessage;
import org.jalrenor.platform.federation.proto.generated.Feature;
import org.jalrenor.platform.federation.proto.generated.FeatureDiscoveryServiceGrpc;
import org.jalrenor.platform.federation.proto.generated.GetFeaturesRequest;
import org.jalrenor.platform.federation.proto.generated.GetFeaturesResponse;
import org.jalrenor.platform.federation.proto.generated.IsSourceRequest;
import org.jalrenor.platform.federation.proto.generated.IsSourceResponse;
import org.jalrenor.platform.federation.proto.generated.IsSourceServiceGrpc;
import org.jalrenor.platform.federation.proto.generated.IsTargetRequest;
import org.jalrenor.platform.federation.proto.generated.IsTargetResponse;
import org.jalrenor.platform.federation.proto.generated.IsTargetServiceGrpc;

public final class FederationStandIn implements AutoCloseable {
    private static final String TOPICS_PATH = "/jfbus/api/v1/topics/";
    private static final Metadata.Key<String> TENANT_HEADER =
            Metadata.Key.of("X-JFrog-Tenant-Id", Metadata.ASCII_STRING_MARSHALLER);
    private static final Context.Key<String> TENANT = Context.key("tenant");
    private static final JsonUtils JSON = JsonUtils.getInstance();

    private final Properties settings;
    private final Server grpcServer;
    private final HttpServer httpServer;
    private final ExecutorService httpExecutor = Executors.newCachedThreadPool();
    private final Map<String, List<WireMessage>> topics = new HashMap<>();
    private final Map<String, Long> subscriptions = new HashMap<>();

    private FederationStandIn(Properties settings) throws IOException {
        this.settings = settings;
        ServerInterceptor tenantHeader = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
                return Contexts.interceptCall(Context.current().withValue(TENANT, headers.get(TENANT_HEADER)), call, headers, next);
            }
        };
        grpcServer = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", intSetting("grpcPort", 8082)))
                .addService(ServerInterceptors.intercept(new FeatureDiscovery(), tenantHeader))
                .addService(ServerInterceptors.intercept(new IsSource(), tenantHeader))
                .addService(ServerInterceptors.intercept(new IsTarget(), tenantHeader))
                .build()
                .start();
        httpServer = HttpServer.create(new InetSocketAddress("localhost", intSetting("httpPort", 8046)), 0);
        httpServer.createContext("/pfed/api/v1/system/readiness",
                exchange -> respond(exchange, Boolean.parseBoolean(setting("notReady", "false")) ? 503 : 200, "{}"));
        httpServer.createContext(TOPICS_PATH, exchange -> {
            try {
                broker(exchange);
            } catch (RuntimeException e) {
                respond(exchange, 400, JSON.writeValueAsString(Map.of("error", String.valueOf(e.getMessage()))));
            }
        });
        httpServer.setExecutor(httpExecutor);
        httpServer.start();
    }

    /** Starts the stand-in with the given settings (property names as in the README). */
    public static FederationStandIn start(Properties settings) throws IOException {
        return new FederationStandIn(settings);
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.putAll(System.getProperties());
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            settings.setProperty(pair[0], pair.length > 1 ? pair[1] : "");
        }
        FederationStandIn standIn = start(settings);
        System.out.printf("Federation stand-in: gRPC on localhost:%d, HTTP on localhost:%d (Ctrl-C stops it)%n",
                standIn.grpcPort(), standIn.httpPort());
        standIn.grpcServer.awaitTermination();
    }

    public int grpcPort() {
        return grpcServer.getPort();
    }

    public int httpPort() {
        return httpServer.getAddress().getPort();
    }

    @Override
    public void close() throws InterruptedException {
        httpServer.stop(0);
        httpExecutor.shutdownNow();
        grpcServer.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }

    private String setting(String name, String defaultValue) {
        return settings.getProperty("standin." + name, defaultValue);
    }

    private int intSetting(String name, int defaultValue) {
        return Integer.parseInt(setting(name, String.valueOf(defaultValue)));
    }

    private Set<String> listSetting(String name) {
        return Arrays.stream(setting(name, "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    /** Answers true when the type is listed; a tenant listed as not enabled gets PFED_FEDERATION_NOT_ENABLED. */
    private boolean isListed(String listName, String entityType) {
        String tenant = TENANT.get();
        if (tenant != null && listSetting("notEnabledTenants").contains(tenant)) {
            throw StatusProto.toStatusRuntimeException(com.google.rpc.Status.newBuilder()
                    .setCode(Code.PERMISSION_DENIED_VALUE)
                    .setMessage("federation is not enabled for tenant " + tenant)
                    .addDetails(Any.pack(ErrorInfo.newBuilder().setReason("PFED_FEDERATION_NOT_ENABLED").build()))
                    .build());
        }
        return listSetting(listName).contains(entityType);
    }

    private static <T> void answer(StreamObserver<T> response, Supplier<T> answer) {
        try {
            response.onNext(answer.get());
            response.onCompleted();
        } catch (StatusRuntimeException e) {
            response.onError(e);
        }
    }

    private final class FeatureDiscovery extends FeatureDiscoveryServiceGrpc.FeatureDiscoveryServiceImplBase {
        @Override
        public void getFeatures(GetFeaturesRequest request, StreamObserver<GetFeaturesResponse> response) {
            response.onNext(GetFeaturesResponse.newBuilder()
                    .setVersion(setting("serverVersion", "1.0.0"))
                    .putFeatures("entitlement", Feature.newBuilder()
                            .setEnabled(Boolean.parseBoolean(setting("entitlementEnabled", "true"))).build())
                    .putFeatures("meta_tenant", Feature.newBuilder()
                            .setEnabled(Boolean.parseBoolean(setting("metaTenantEnabled", "false")))
                            .setAdditionalInfo(setting("metaTenantId", "")).build())
                    .build());
            response.onCompleted();
        }
    }

    private final class IsSource extends IsSourceServiceGrpc.IsSourceServiceImplBase {
        @Override
        public void isSource(IsSourceRequest request, StreamObserver<IsSourceResponse> response) {
            answer(response, () -> IsSourceResponse.newBuilder().setIsSource(isListed("sourceTypes", request.getEntityType())).build());
        }
    }

    private final class IsTarget extends IsTargetServiceGrpc.IsTargetServiceImplBase {
        @Override
        public void isTarget(IsTargetRequest request, StreamObserver<IsTargetResponse> response) {
            answer(response, () -> IsTargetResponse.newBuilder().setIsTarget(isListed("targetTypes", request.getEntityType())).build());
        }
    }

    /**
     * The broker's API: POST .../{namespace}/{name}/messages appends a JSON array of messages;
     * GET .../{namespace}/{name}/messages?subscription=K&initialPosition=EARLIEST|LATEST&max=N reads
     * from K's next offset (a new K starts at the start or the end as asked; EARLIEST when not given);
     * POST .../{namespace}/{name}/subscriptions/{K}/commit?offset=N moves K's next offset to N.
     */
    private void broker(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(TOPICS_PATH.length()).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        if (path.length < 3) {
            respond(exchange, 404, "{\"error\":\"unknown path\"}");
            return;
        }
        String topic = path[0] + "/" + path[1];
        synchronized (this) {
            List<WireMessage> messages = topics.computeIfAbsent(topic, t -> new ArrayList<>());
            if (path.length == 3 && path[2].equals("messages") && method.equals("POST")) {
                for (WireMessage message : JSON.readValue(exchange.getRequestBody().readAllBytes(), WireMessage[].class)) {
                    messages.add(message.withOffset(messages.size()));
                }
                respond(exchange, 200, "{\"size\":" + messages.size() + "}");
            } else if (path.length == 3 && path[2].equals("messages") && method.equals("GET")) {
                String subscription = topic + "/" + query.getOrDefault("subscription", "");
                long from = subscriptions.computeIfAbsent(subscription,
                        s -> "LATEST".equals(query.get("initialPosition")) ? (long) messages.size() : 0L);
                int to = (int) Math.min(messages.size(), from + Integer.parseInt(query.getOrDefault("max", "100")));
                respond(exchange, 200, JSON.writeValueAsString(messages.subList((int) Math.min(from, to), to)));
            } else if (path.length == 5 && path[2].equals("subscriptions") && path[4].equals("commit") && method.equals("POST")) {
                subscriptions.put(topic + "/" + path[3], Long.parseLong(query.get("offset")));
                respond(exchange, 200, "{}");
            } else {
                respond(exchange, 404, "{\"error\":\"unknown path\"}");
            }
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
