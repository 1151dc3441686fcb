package com.jalrenor.platformfederation.client.grpc.entitlement;

import com.jalrenor.platformfederation.client.exception.FederationNotEnabledException;
import com.jalrenor.platformfederation.client.exception.PlatformFederationClientException;

import io.grpc.StatusRuntimeException;

import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.TenantContextProvider;

/**
 * Invokes an {@code isSourceTarget}-style RPC. Owns two skip paths that both surface as
 * {@link FederationNotEnabledException}:
 *
 * <ol>
 *   <li><strong>Plan-gate skip</strong> &mdash; fires only when an {@link EntitlementGate} is
 *       wired in. When it reports the tenant is not PFED-entitled, the call short-circuits before
 *       the gRPC roundtrip and is logged at DEBUG. Pure optimization - the server-response
 *       fallback below would catch the same signal one hop later.
 *   <li><strong>Server-response fallback</strong> &mdash; fires on every client. The RPC may
 *       come back with {@code PFED_FEDERATION_NOT_ENABLED} or
 *       {@code PERMISSION_DENIED: Missing Entitlements}. Both translate into the same
 *       {@link FederationNotEnabledException} with a sampled WARN. The per-tenant sampler dedupes
 *       by tenant id so a flapping tenant does not flood the log.
 * </ol>
 *
 * <p>Any other failure of the RPC is wrapped in a {@link PlatformFederationClientException}.
 */
@Slf4j
public class IsSourceTargetCaller {

    private final EntitlementGate entitlementGate;
    private final LogSampler federationNotEnabledLogSampler;
    /** Optional. When set and enabled, its tenant id is used; otherwise {@link #singleTenantTechnicalServerName} is used. */
    private final TenantContextProvider tenantProvider;
    private final String singleTenantTechnicalServerName;

    public IsSourceTargetCaller(
            EntitlementGate entitlementGate,
            LogSampler federationNotEnabledLogSampler,
            TenantContextProvider tenantProvider,
            String singleTenantTechnicalServerName) {
        this.entitlementGate = entitlementGate;
        this.federationNotEnabledLogSampler = federationNotEnabledLogSampler;
        this.tenantProvider = tenantProvider;
        this.singleTenantTechnicalServerName = singleTenantTechnicalServerName;
    }

    /**
     * Runs {@code rpc} unless the plan-gate blocks the tenant; throws
     * {@link FederationNotEnabledException} when the gate blocks or the server signals that
     * federation is not enabled, and {@link PlatformFederationClientException} on any other failure.
     */
    public boolean invoke(String method, String entityType, BooleanSupplier rpc) {
        String tenantId = resolveTenantId();
        // The tenant id may be an empty string here; the gate treats blank ids as allow, so the
        // call then goes to the server.
        if (entitlementGate != null && entitlementGate.shouldBlock(tenantId)) {
            // Plan-gate skip: DEBUG only.
            log.debug("{} skipped for entityType '{}': tenant not PFED-entitled", method, entityType);
            throw new FederationNotEnabledException(method + " skipped for entityType '" + entityType + "': tenant not PFED-entitled");
        }
        try {
            // The supplier gets no tenant argument; it must take its tenant from the same context
            // resolveTenantId read.
            return rpc.getAsBoolean();
        } catch (StatusRuntimeException e) {
            // Server-response fallback: covers callers that have no plan-gate and the case where the gate still allows the tenant.
            // Both server signals - PFED_FEDERATION_NOT_ENABLED and PERMISSION_DENIED with "Missing Entitlements" - converge on
            // the same SDK conclusion: federation is not enabled for this caller, self-disable for this entity type.
            if (FederationErrors.isFederationNotEnabled(e) || FederationErrors.isMissingEntitlements(e)) {
                logFederationNotEnabled(tenantId, method, entityType);
                throw new FederationNotEnabledException(method + " failed for entityType '" + entityType + "': tenant not PFED-enabled", e);
            }
            // Any other gRPC status keeps the StatusRuntimeException as cause so callers can still
            // inspect it.
            throw new PlatformFederationClientException("Failed to check " + method + " for entity type: " + entityType, e);
        } catch (Exception e) {
            // Local failures are not a signal about the tenant; wrap them as a generic client failure.
            throw new PlatformFederationClientException("Failed to check " + method + " for entity type: " + entityType, e);
        }
    }

    /**
     * Per-tenant sampled WARN: emitted on the first observation per interval; subsequent
     * events within the interval stay at DEBUG.
     */
    private void logFederationNotEnabled(String tenantId, String methodName, String entityType) {
        // An empty tenant id never passes the sampler, so the single-tenant case with no server
        // name always logs at DEBUG.
        if (federationNotEnabledLogSampler.shouldLog(tenantId)) {
            log.warn(
                    "PfedClient {}: tenant '{}' is not PFED-enabled (suppressing similar logs for the next {})",
                    methodName, tenantId, federationNotEnabledLogSampler.getInterval());
        } else {
            log.debug("PfedClient {} skipped for entity type '{}': tenant is not PFED-enabled", methodName, entityType);
        }
    }

    /** Multi-tenant resolves to the enabled provider's id; otherwise falls to {@link #singleTenantTechnicalServerName}. */
    String resolveTenantId() {
        // A provider that is present but disabled, or that returns a blank id, falls back to the
        // single-tenant server name.
        if (tenantProvider != null && tenantProvider.isEnabled()) {
            String t = tenantProvider.getTenantId();
            if (StringUtils.isNotBlank(t)) {
                return t;
            }
        }
        // A null server name becomes "", so callers never get null.
        return StringUtils.defaultString(singleTenantTechnicalServerName);
    }
}
