package com.jalrenor.platformfederation.client.system;

import com.jalrenor.platformfederation.client.PlatformFederationClientBuilder;
import com.jalrenor.platformfederation.client.circuitbreaker.CircuitBreakerConfig;
import com.jalrenor.platformfederation.client.circuitbreaker.ProgressiveLogger;
import com.jalrenor.platformfederation.client.http.HttpClientFactory;
import com.jalrenor.platformfederation.client.options.ReadinessOptions;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;

import java.io.Closeable;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.util.Timeout;

/**
 * Client for system-level operations, including readiness checks and circuit breaker management.
 */
@Slf4j
public class SystemClient implements Closeable {
    
    private static final String READINESS_PATH = "/api/v1/system/readiness?noCache=true";
    private static final String CIRCUIT_BREAKER_NAME = "pfed-http-system";
    
    private final CloseableHttpClient httpClient;
    private final CircuitBreaker circuitBreaker;
    private final CircuitBreakerConfig circuitBreakerConfig;
    private final ProgressiveLogger progressiveLogger;
    
    /**
     * Internal constructor used by PlatformFederationClient.
     */
    public SystemClient(PlatformFederationClientBuilder builder) {
        this(builder, CircuitBreakerConfig.defaults());
    }
    
    /**
     * Internal constructor with custom circuit breaker config.
     */
    public SystemClient(PlatformFederationClientBuilder builder, CircuitBreakerConfig circuitBreakerConfig) {
        this.httpClient = HttpClientFactory.createSystemClient(builder);
        this.circuitBreakerConfig = circuitBreakerConfig;
        this.circuitBreaker = createCircuitBreaker(circuitBreakerConfig);
        this.progressiveLogger = new ProgressiveLogger(circuitBreakerConfig.getErrorLogInterval());
    }
    
    /**
     * Creates a circuit breaker for system operations.
     */
    private CircuitBreaker createCircuitBreaker(CircuitBreakerConfig config) {
        // When disabled no breaker is built; the field stays null and checkReadiness goes straight
        // to the HTTP call.
        if (!config.isEnabled()) {
            return null;
        }
        
        io.github.resilience4j.circuitbreaker.CircuitBreakerConfig resilience4jConfig = 
            io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.custom()
                .failureRateThreshold(config.getFailureRateThreshold())
                .slowCallRateThreshold(100.0f)
                .waitDurationInOpenState(config.getWaitDurationInOpenState())
                .permittedNumberOfCallsInHalfOpenState(config.getPermittedNumberOfCallsInHalfOpenState())
                .slidingWindowSize(config.getSlidingWindowSize())
                .slidingWindowType(io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.SlidingWindowType.COUNT_BASED)
                .minimumNumberOfCalls(config.getConsecutiveFailures())
                .automaticTransitionFromOpenToHalfOpenEnabled(true)
                .build();
        
        // Each instance gets its own registry, so two SystemClients never share breaker state even
        // though the name is the same.
        CircuitBreakerRegistry registry = CircuitBreakerRegistry.of(resilience4jConfig);
        CircuitBreaker cb = registry.circuitBreaker(CIRCUIT_BREAKER_NAME);
        
        // Register listener for state transitions
        cb.getEventPublisher().onStateTransition(event -> 
            log.info("Circuit breaker {}: {} -> {}", 
                event.getCircuitBreakerName(),
                event.getStateTransition().getFromState(),
                event.getStateTransition().getToState())
        );
        
        return cb;
    }
    
    /**
     * Checks if the Platform Federation service is ready.
     * Implements exponential backoff retry if configured.
     * 
     * @param options Readiness check options (if null, uses defaults)
     * @return true if service is ready, false otherwise
     */
    public boolean isReady(ReadinessOptions options) {
        ReadinessOptions opts = options != null ? options : ReadinessOptions.defaults();
        
        int attempt = 0;
        Exception lastError = null;
        
        // maxRetryAttempts counts retries, not total calls, so a value of 2 allows up to three
        // checks; zero means a single check with no sleep.
        while (attempt <= opts.getMaxRetryAttempts()) {
            try {
                boolean ready = checkReadiness(opts.getTimeout());
                if (ready) {
                    log.debug("Platform Federation service is ready (attempt {})", attempt + 1);
                    return true;
                }
                
                log.debug("Platform Federation service not ready yet (attempt {})", attempt + 1);
                
            } catch (CallNotPermittedException e) {
                // Circuit breaker is OPEN - give up without retrying
                progressiveLogger.logRejection(log, CIRCUIT_BREAKER_NAME, "readiness check");
                return false;
            } catch (Exception e) {
                lastError = e;
                log.debug("Error checking readiness (attempt {}): {}", attempt + 1, e.getMessage());
            }
            
            // Stops after the last permitted attempt without sleeping, so no backoff is spent when
            // no further check will follow.
            if (attempt >= opts.getMaxRetryAttempts()) {
                break;
            }
            
            // Calculate backoff and sleep
            long backoffMillis = calculateBackoff(attempt, opts);
            log.debug("Backing off for {}ms before retry", backoffMillis);
            
            try {
                Thread.sleep(backoffMillis);
                // The counter only advances after a full sleep; an interrupt restores the flag and
                // returns false rather than retrying.
                attempt++;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.warn("Interrupted while waiting for retry");
                return false;
            }
        }
        
        // Here attempt equals maxRetryAttempts, so attempt + 1 is the total number of checks made.
        log.warn("Platform Federation service is not ready after {} attempts", attempt + 1);
        if (lastError != null) {
            log.warn("Last error: {}", lastError.getMessage());
        }
        return false;
    }
    
    /**
     * Single attempt to check if the service is ready.
     * Wraps the raw HTTP call with circuit breaker.
     */
    private boolean checkReadiness(Duration timeout) throws Exception {
        // The breaker is used only when it was built and the config is still enabled; otherwise
        // every attempt hits the endpoint directly.
        if (circuitBreaker != null && circuitBreakerConfig.isEnabled()) {
            return checkReadinessWithCircuitBreaker(timeout);
        }
        
        // No circuit breaker - just do the check
        return doCheckReadiness(timeout);
    }
    
    /**
     * Checks readiness using circuit breaker protection.
     */
    private boolean checkReadinessWithCircuitBreaker(Duration timeout) throws Exception {
        long startTime = System.nanoTime();
        
        try {
            // Acquire permission from circuit breaker
            circuitBreaker.acquirePermission();
            
            // Execute the check
            boolean result = doCheckReadiness(timeout);
            
            // Record success
            long duration = System.nanoTime() - startTime;
            // A 503 still counts as success here, because doCheckReadiness returns false instead
            // of throwing; only exceptions feed the failure rate.
            circuitBreaker.onSuccess(duration, TimeUnit.NANOSECONDS);
            // Any permitted call that completes resets the logger so the next rejection streak
            // logs from the start again.
            progressiveLogger.reset();
            
            return result;
            
        } catch (CallNotPermittedException e) {
            // Circuit breaker is OPEN - don't record this as failure
            throw e;
        } catch (Exception e) {
            // Record failure
            long duration = System.nanoTime() - startTime;
            circuitBreaker.onError(duration, TimeUnit.NANOSECONDS, e);
            throw e;
        }
    }
    
    /**
     * Performs the actual HTTP call to check readiness.
     * 
     * @return true if status is 200, false if status is 503, throws exception otherwise
     */
    private boolean doCheckReadiness(Duration timeout) throws Exception {
        HttpGet request = new HttpGet(READINESS_PATH);
        request.addHeader("User-Agent", "PlatformFederation-Java-Client");
        request.setConfig(RequestConfig.custom().setResponseTimeout(Timeout.of(timeout)).build());
        
        log.debug("Checking readiness: {}", READINESS_PATH);
        
        // Try-with-resources releases the response and its connection on every path, including the
        // exception for unexpected codes.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getCode();
            log.debug("Readiness check response: statusCode={}", statusCode);
            
            if (statusCode == 200) {
                return true;  // Service is ready
            } else if (statusCode == 503) {
                return false;  // Service is not ready yet (but not an error)
            } else {
                // Unexpected status codes (500, 401, 403, etc.) should be treated as errors
                throw new Exception("Unexpected status code: " + statusCode);
            }
        }
    }
    
    /**
     * Calculates exponential backoff delay for retry attempt.
     * 
     * @param attempt Current attempt number (0-based)
     * @param options Readiness options containing backoff parameters
     * @return Duration in milliseconds to wait before next attempt
     */
    private long calculateBackoff(int attempt, ReadinessOptions options) {
        // Example: base 1000 ms, backoff 2.0, max 5000 ms gives 1000, 2000, 4000, then 5000 for
        // attempts 0 to 3.
        long baseInterval = options.getInitialRetryInterval().toMillis();
        long maxInterval = options.getMaxRetryInterval().toMillis();
        double backoff = options.getRetryBackoff();
        
        // Calculate exponential backoff: baseInterval * (backoff ^ attempt)
        long interval = (long) (baseInterval * Math.pow(backoff, attempt));
        
        // Cap at max interval
        return Math.min(interval, maxInterval);
    }
    
    /**
     * Checks if the circuit breaker is currently open.
     * 
     * @return true if circuit breaker is OPEN, false otherwise
     */
    public boolean isCircuitBreakerOpen() {
        return circuitBreaker != null && circuitBreaker.getState() == CircuitBreaker.State.OPEN;
    }
    
    /**
     * Closes the HTTP client and releases resources.
     */
    @Override
    public void close() {
        try {
            httpClient.close();
            log.debug("SystemClient closed");
        } catch (Exception e) {
            // Close failures are logged and swallowed so callers closing several resources are not
            // interrupted.
            log.error("Error closing SystemClient", e);
        }
    }
}
