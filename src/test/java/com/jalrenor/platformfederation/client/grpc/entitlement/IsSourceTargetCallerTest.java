/*
 * Checks how IsSourceTargetCaller.invoke turns a failing call into an exception. A
 * FAILED_PRECONDITION carrying an ErrorInfo with the not-enabled reason becomes
 * FederationNotEnabledException. So does a PERMISSION_DENIED whose description is exactly "Missing
 * Entitlements". Other failures become PlatformFederationClientException. A gate that refuses the
 * tenant stops the call before it is made, and a null tenant skips the gate.
 */
package com.jalrenor.platformfederation.client.grpc.entitlement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Any;
import com.google.rpc.Code;
import com.google.rpc.ErrorInfo;
import com.jalrenor.platformfederation.client.exception.FederationNotEnabledException;
import com.jalrenor.platformfederation.client.exception.PlatformFederationClientException;

import io.grpc.Status;
import io.grpc.protobuf.StatusProto;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class IsSourceTargetCallerTest {
    /**
     * No gate is given, so every invoke runs its supplier.
     */
    private final IsSourceTargetCaller caller = new IsSourceTargetCaller(null, new LogSampler(Duration.ofMinutes(1)), null, "st");

    /**
     * The supplier throws the given failure, and the assertion checks which exception invoke turns
     * it into.
     */
    private void failsWith(Class<? extends Exception> expected, RuntimeException rpcFailure) {
        assertThrows(expected, () -> caller.invoke("isSource", "docker", () -> {
            throw rpcFailure;
        }));
    }

    @Test
    void federationNotEnabledAnswersBecomeFederationNotEnabledException() {
        // The matching reason is the second detail, so every detail is searched and not only the
        // first.
        failsWith(FederationNotEnabledException.class, StatusProto.toStatusRuntimeException(com.google.rpc.Status.newBuilder()
                .setCode(Code.FAILED_PRECONDITION_VALUE)
                .addDetails(Any.pack(ErrorInfo.newBuilder().setReason("OTHER").build()))
                .addDetails(Any.pack(ErrorInfo.newBuilder().setReason(FederationErrors.PFED_FEDERATION_NOT_ENABLED_REASON).build()))
                .build()));
        // The description must match exactly: "missing entitlements" in lower case, below, is not
        // treated as not enabled.
        failsWith(FederationNotEnabledException.class,
                Status.PERMISSION_DENIED.withDescription("Missing Entitlements").asRuntimeException());
    }

    @Test
    void otherFailuresBecomeClientException() {
        failsWith(PlatformFederationClientException.class,
                Status.PERMISSION_DENIED.withDescription("missing entitlements").asRuntimeException());
        failsWith(PlatformFederationClientException.class, Status.UNAVAILABLE.asRuntimeException());
        // A plain local exception is wrapped as a client exception as well.
        failsWith(PlatformFederationClientException.class, new IllegalStateException("local"));
    }

    @Test
    void blockedTenantIsRefusedBeforeTheCall() {
        AtomicInteger calls = new AtomicInteger();
        // The gate answers false for tenant "st", so the call is refused and the supplier never
        // runs.
        IsSourceTargetCaller gated = new IsSourceTargetCaller(new EntitlementGate(entitlement -> false, Duration.ofMinutes(1)),
                new LogSampler(Duration.ofMinutes(1)), null, "st");
        assertThrows(FederationNotEnabledException.class, () -> gated.invoke("isTarget", "docker", () -> calls.incrementAndGet() > 0));
        assertEquals(0, calls.get());
        // With a null tenant the gate is skipped; the supplier runs and returns true since the
        // counter becomes 1.
        IsSourceTargetCaller noTenant = new IsSourceTargetCaller(new EntitlementGate(entitlement -> false, Duration.ofMinutes(1)),
                new LogSampler(Duration.ofMinutes(1)), null, null);
        assertTrue(noTenant.invoke("isTarget", "docker", () -> calls.incrementAndGet() > 0));
    }
}
