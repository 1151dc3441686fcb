package com.jalrenor.platformfederation.client.grpc;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.platform.federation.proto.generated.Feature;
import org.jalrenor.platform.federation.proto.generated.FeatureDiscoveryServiceGrpc;
import org.jalrenor.platform.federation.proto.generated.GetFeaturesRequest;
import org.jalrenor.platform.federation.proto.generated.GetFeaturesResponse;

/**
 * Service for discovering features and capabilities from the Platform Federation server.
 * 
 * This service provides methods to query the server's capabilities and features.
 */
@Slf4j
public class FeatureDiscoveryService {

    /**
     * After each transient failure the wait doubles from this value, capped at MAX_RETRY_BACKOFF:
     * 0.5s, 1s, 2s, 4s, 8s, 16s, 32s, then 64s is clamped to 60s.
     */
    static final Duration INITIAL_RETRY_BACKOFF = Duration.ofMillis(500);
    static final Duration MAX_RETRY_BACKOFF = Duration.ofSeconds(60);
    
    // Feature names reported by the server
    private static final String FEATURE_META_TENANT = "meta_tenant";
    private static final String FEATURE_ENTITLEMENT = "entitlement";
    
    /**
     * Called once per fetch attempt, so each attempt gets a newly built stub.
     */
    private final Supplier<FeatureDiscoveryServiceGrpc.FeatureDiscoveryServiceBlockingStub> stubSupplier;

    // Cached state and retry tracking
    private volatile Map<String, Feature> cachedFeatures;
    private volatile String cachedVersion;
    private volatile boolean initialized = false;
    private volatile Instant nextRetryAfter;
    private volatile Duration retryBackoff = Duration.ZERO;
    private final ReentrantLock initLock = new ReentrantLock();
    private final Supplier<Instant> clock;
    
    /**
     * Creates a new FeatureDiscoveryService.
     * 
     * @param stubSupplier Supplier that creates the gRPC stub for feature discovery
     */
    public FeatureDiscoveryService(
            Supplier<FeatureDiscoveryServiceGrpc.FeatureDiscoveryServiceBlockingStub> stubSupplier) {
        this(stubSupplier, Instant::now);
    }

    /**
     * Takes the clock as a parameter so the backoff window can be driven by a supplied time.
     */
    FeatureDiscoveryService(
            Supplier<FeatureDiscoveryServiceGrpc.FeatureDiscoveryServiceBlockingStub> stubSupplier,
            Supplier<Instant> clock) {
        this.stubSupplier = stubSupplier;
        this.clock = clock;
    }
    
    /**
     * Gets the Platform Federation server version.
     * Returns "unknown" if the server version cannot be determined.
     * 
     * @return The Platform Federation server version or "unknown" if it cannot be determined
     */
    public String getServerVersion() {
        ensureInitialized();
        return cachedVersion != null ? cachedVersion : "unknown";
    }
    
    /**
     * Gets a feature by name.
     * 
     * @param featureName The name of the feature to retrieve
     * @return The feature, or null if not found
     */
    public Feature getFeature(String featureName) {
        ensureInitialized();
        return cachedFeatures != null ? cachedFeatures.get(featureName) : null;
    }
    
    /**
     * Gets all features.
     * 
     * @return A map of all features by name
     */
    public Map<String, Feature> getAllFeatures() {
        ensureInitialized();
        // Returns a copy, so callers cannot change the cache.
        return cachedFeatures != null ? new ConcurrentHashMap<>(cachedFeatures) : new ConcurrentHashMap<>();
    }
    
    /**
     * Forces a refresh of cached features from the server.
     * Thread-safe: guards state mutation and network call under lock.
     */
    public void refresh() {
        initLock.lock();
        try {
            // Clearing nextRetryAfter as well lets refresh fetch at once, even inside a backoff
            // window. Readers between the unlock and the new fetch see no features and the
            // "unknown" version.
            initialized = false;
            cachedFeatures = null;
            cachedVersion = null;
            retryBackoff = Duration.ZERO;
            nextRetryAfter = null;
        } finally {
            initLock.unlock();
        }
        ensureInitialized();
    }
    
    /**
     * Ensures that features have been discovered from the server.
     * If the server doesn't support feature discovery, defaults to backward compatibility mode.
     * Thread-safe: uses a lock to prevent multiple concurrent initialization attempts.
     *
     * Transient errors leave the initialized flag unset to allow retry on subsequent calls.
     * Permanent errors (e.g. UNIMPLEMENTED, auth) fall back to legacy behavior.
     * A retry backoff window prevents repeated network calls when the server is unreachable.
     */
    private void ensureInitialized() {
        // Lock-free fast path once a fetch has succeeded or failed permanently.
        if (initialized) {
            return;
        }

        // Respect retry backoff for transient errors
        if (nextRetryAfter != null && clock.get().isBefore(nextRetryAfter)) {
            return;
        }

        initLock.lock();
        try {
            // Checked again under the lock because another thread may have finished the fetch
            // while this one waited.
            if (initialized) {
                return;
            }

            if (nextRetryAfter != null && clock.get().isBefore(nextRetryAfter)) {
                return;
            }

            log.info("Fetching Platform Federation server features...");

            try {
                GetFeaturesRequest request = GetFeaturesRequest.newBuilder().build();
                GetFeaturesResponse response = stubSupplier.get().getFeatures(request);

                cachedFeatures = new ConcurrentHashMap<>(response.getFeaturesMap());
                cachedVersion = response.getVersion();
                initialized = true;
                retryBackoff = Duration.ZERO;
                nextRetryAfter = null;

                log.info("Feature discovery completed. Server version: {}, Features: {}", cachedVersion, cachedFeatures.size());
            } catch (Exception e) {
                // Only a success sets initialized, so any map here is the empty one left by an
                // earlier failed attempt. Feature checks then fall back to their defaults.
                if (cachedFeatures == null) {
                    cachedFeatures = new ConcurrentHashMap<>();
                }
                cachedVersion = "unknown";

                if (isTransient(e)) {
                    // Do not set initialized=true — allows future retries
                    if (retryBackoff.isZero()) {
                        retryBackoff = INITIAL_RETRY_BACKOFF;
                    } else {
                        // Doubles on each consecutive transient failure. A success, a permanent
                        // failure or refresh resets it to zero.
                        retryBackoff = retryBackoff.multipliedBy(2);
                        if (retryBackoff.compareTo(MAX_RETRY_BACKOFF) > 0) {
                            retryBackoff = MAX_RETRY_BACKOFF;
                        }
                    }
                    nextRetryAfter = clock.get().plus(retryBackoff);
                    log.warn("Failed to fetch features from server (transient), will retry after {}: {}", retryBackoff, e.getMessage());
                } else {
                    // Permanent error: use legacy mode
                    initialized = true;
                    retryBackoff = Duration.ZERO;
                    nextRetryAfter = null;
                    log.warn("Failed to fetch features from server (permanent), falling back to legacy behavior: {}", e.getMessage());
                }
            }
        } finally {
            initLock.unlock();
        }
    }

    /**
     * Decides whether a failure may succeed on retry.
     * gRPC status errors that cannot change by retrying are permanent; anything else is transient.
     */
    static boolean isTransient(Throwable e) {
        // Only these four gRPC codes are treated as permanent. Any other status, and any non-gRPC
        // exception, such as one thrown while building the stub, counts as transient.
        if (e instanceof StatusRuntimeException sre) {
            Status.Code code = sre.getStatus().getCode();
            switch (code) {
                case UNIMPLEMENTED:
                case INVALID_ARGUMENT:
                case PERMISSION_DENIED:
                case UNAUTHENTICATED:
                    return false;
                default:
                    return true;
            }
        }
        return true;
    }

    /**
     * Checks if the client is entitled to use the server.
     * Defaults to true when the entitlement feature is not reported.
     *
     * @return true if entitled, false otherwise
     */
    public boolean isEntitled() {
        ensureInitialized();

        if (cachedFeatures == null) {
            return true;
        }

        Feature feature = cachedFeatures.get(FEATURE_ENTITLEMENT);
        // A missing entitlement feature counts as entitled, so servers that do not report it keep
        // working.
        if (feature == null) {
            return true;
        }
        return feature.getEnabled();
    }
    
    /**
     * Checks if the server supports multi-tenant consume.
     * 
     * @return true if multi-tenant consume is supported, false otherwise
     */
    public boolean supportsMultiTenantConsume() {
        ensureInitialized();
        
        if (cachedFeatures == null) {
            return false;
        }
        
        Feature feature = cachedFeatures.get(FEATURE_META_TENANT);
        return feature != null && feature.getEnabled();
    }
    
    /**
     * Gets the meta tenant ID if supported.
     * 
     * @return The meta tenant ID, or null if not supported
     */
    public String getMetaTenantId() {
        ensureInitialized();
        
        if (cachedFeatures == null) {
            return null;
        }
        
        Feature feature = cachedFeatures.get(FEATURE_META_TENANT);
        if (feature != null && feature.getEnabled()) {
            String additionalInfo = feature.getAdditionalInfo();
            // An enabled feature with empty additional info yields null, the same as unsupported.
            return (additionalInfo != null && !additionalInfo.isEmpty()) ? additionalInfo : null;
        }
        
        return null;
    }
}
