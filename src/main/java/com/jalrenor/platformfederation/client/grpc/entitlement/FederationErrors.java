package com.jalrenor.platformfederation.client.grpc.entitlement;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.rpc.ErrorInfo;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.protobuf.StatusProto;

/**
 * Recognizes the two platform-federation server responses that signal a tenant lacks
 * federation access:
 *
 * <ul>
 *   <li>The {@code PFED_FEDERATION_NOT_ENABLED} {@link ErrorInfo} reason, carried inside a
 *       {@link com.google.rpc.Status} attached to the gRPC error.
 *   <li>The {@code Missing Entitlements} {@link io.grpc.Status} description, sent with
 *       {@link io.grpc.Status#PERMISSION_DENIED}.
 * </ul>
 *
 * <p>Either signal maps to the same runtime result: the SDK should self-disable federation for
 * the affected entity type, not wrap the error as a {@link
 * com.jalrenor.platformfederation.client.exception.PlatformFederationClientException}.
 */
public final class FederationErrors {

    /**
     * The reason string the server attaches to {@code ErrorInfo.reason} when federation is not
     * enabled for the tenant.
     */
    public static final String PFED_FEDERATION_NOT_ENABLED_REASON = "PFED_FEDERATION_NOT_ENABLED";

    /**
     * The exact description string sent with {@link io.grpc.Status#PERMISSION_DENIED} when the
     * tenant lacks federation entitlements.
     */
    static final String MISSING_ENTITLEMENTS_MESSAGE = "Missing Entitlements";

    private FederationErrors() {
    }

    /**
     * Returns {@code true} when {@code t} carries the
     * {@code PERMISSION_DENIED: Missing Entitlements} response.
     */
    public static boolean isMissingEntitlements(Throwable t) {
        // Only StatusRuntimeException is checked; a StatusException or a wrapped cause returns
        // false here.
        if (!(t instanceof StatusRuntimeException sre)) {
            return false;
        }
        var grpcStatus = sre.getStatus();
        // The description must match exactly and is case-sensitive; PERMISSION_DENIED with any
        // other text is treated as an ordinary failure.
        return grpcStatus.getCode() == Status.Code.PERMISSION_DENIED && MISSING_ENTITLEMENTS_MESSAGE.equals(grpcStatus.getDescription());
    }

    /**
     * Returns {@code true} when {@code t} is a gRPC error whose attached
     * {@link com.google.rpc.Status details} carries an {@link ErrorInfo} entry with
     * {@code reason} equal to {@link #PFED_FEDERATION_NOT_ENABLED_REASON}.
     */
    public static boolean isFederationNotEnabled(Throwable t) {
        if (t == null) {
            return false;
        }
        // fromThrowable follows the cause chain and returns null when no status, or no detailed
        // status trailer, is attached.
        var status = StatusProto.fromThrowable(t);
        if (status == null) {
            return false;
        }
        for (Any detail : status.getDetailsList()) {
            // is() compares the type URL only, so entries of other types are skipped without being
            // unpacked.
            if (!detail.is(ErrorInfo.class)) {
                continue;
            }
            try {
                var info = detail.unpack(ErrorInfo.class);
                if (PFED_FEDERATION_NOT_ENABLED_REASON.equals(info.getReason())) {
                    return true;
                }
            } catch (InvalidProtocolBufferException ignored) {
                // Skip malformed Any entries; the rest of the details list may still match.
            }
        }
        // An empty details list, or no ErrorInfo with the matching reason, falls through to false.
        return false;
    }
}
