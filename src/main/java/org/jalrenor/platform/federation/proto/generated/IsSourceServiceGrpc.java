/*
 * Exposes one unary RPC, IsSource, which takes an IsSourceRequest and returns an IsSourceResponse,
 * to both gRPC clients and gRPC servers. A single method descriptor is built lazily and cached.
 * Every client stub and the server binding share it, and it fixes the full method name and the
 * protobuf marshallers. Clients build one of four stub styles from a Channel. Servers implement
 * AsyncService or extend IsSourceServiceImplBase, then register through bindService, which sends
 * incoming calls through MethodHandlers to isSource.
 */
package org.jalrenor.platform.federation.proto.generated;

@io.grpc.stub.annotations.GrpcGenerated
public final class IsSourceServiceGrpc {

  private IsSourceServiceGrpc() {}

  /**
   * Client and server must agree on this exact string, because it forms the first half of the wire
   * path; the full method name becomes SERVICE_NAME followed by "/IsSource".
   */
  public static final java.lang.String SERVICE_NAME = "com.jalrenor.platform.federation.v1.is_source.IsSourceService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<org.jalrenor.platform.federation.proto.generated.IsSourceRequest,
      org.jalrenor.platform.federation.proto.generated.IsSourceResponse> getIsSourceMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "IsSource",
      requestType = org.jalrenor.platform.federation.proto.generated.IsSourceRequest.class,
      responseType = org.jalrenor.platform.federation.proto.generated.IsSourceResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<org.jalrenor.platform.federation.proto.generated.IsSourceRequest,
      org.jalrenor.platform.federation.proto.generated.IsSourceResponse> getIsSourceMethod() {
    // The volatile field is read once into a local, so the common path after initialization costs
    // one volatile read and takes no lock.
    io.grpc.MethodDescriptor<org.jalrenor.platform.federation.proto.generated.IsSourceRequest, org.jalrenor.platform.federation.proto.generated.IsSourceResponse> getIsSourceMethod;
    if ((getIsSourceMethod = IsSourceServiceGrpc.getIsSourceMethod) == null) {
      synchronized (IsSourceServiceGrpc.class) {
        // A second check under the class lock stops two threads that both saw null from each
        // building and publishing their own descriptor.
        if ((getIsSourceMethod = IsSourceServiceGrpc.getIsSourceMethod) == null) {
          // The field and the local are assigned together, so this thread returns exactly the
          // instance it published.
          IsSourceServiceGrpc.getIsSourceMethod = getIsSourceMethod =
              io.grpc.MethodDescriptor.<org.jalrenor.platform.federation.proto.generated.IsSourceRequest, org.jalrenor.platform.federation.proto.generated.IsSourceResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "IsSource"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.jalrenor.platform.federation.proto.generated.IsSourceRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.jalrenor.platform.federation.proto.generated.IsSourceResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IsSourceServiceMethodDescriptorSupplier("IsSource"))
              .build();
        }
      }
    }
    return getIsSourceMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static IsSourceServiceStub newStub(io.grpc.Channel channel) {
    // AbstractStub.newStub calls this factory with the channel and default CallOptions; the same
    // pattern repeats for each stub style below.
    io.grpc.stub.AbstractStub.StubFactory<IsSourceServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<IsSourceServiceStub>() {
        @java.lang.Override
        public IsSourceServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new IsSourceServiceStub(channel, callOptions);
        }
      };
    return IsSourceServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking v2-style stub that supports unary and streaming output calls on the service
   */
  public static IsSourceServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<IsSourceServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<IsSourceServiceBlockingV2Stub>() {
        @java.lang.Override
        public IsSourceServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new IsSourceServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return IsSourceServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static IsSourceServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<IsSourceServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<IsSourceServiceBlockingStub>() {
        @java.lang.Override
        public IsSourceServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new IsSourceServiceBlockingStub(channel, callOptions);
        }
      };
    return IsSourceServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static IsSourceServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<IsSourceServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<IsSourceServiceFutureStub>() {
        @java.lang.Override
        public IsSourceServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new IsSourceServiceFutureStub(channel, callOptions);
        }
      };
    return IsSourceServiceFutureStub.newStub(factory, channel);
  }

  public interface AsyncService {

    default void isSource(org.jalrenor.platform.federation.proto.generated.IsSourceRequest request,
        io.grpc.stub.StreamObserver<org.jalrenor.platform.federation.proto.generated.IsSourceResponse> responseObserver) {
      // A server that does not override isSource answers every call with an UNIMPLEMENTED status
      // instead of failing at bind time.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getIsSourceMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service IsSourceService.
   */
  public static abstract class IsSourceServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Declared final so that every subclass registers through the shared static binding, with the
     * same descriptor and handler ids.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return IsSourceServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service IsSourceService.
   */
  public static final class IsSourceServiceStub
      extends io.grpc.stub.AbstractAsyncStub<IsSourceServiceStub> {
    private IsSourceServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build when deriving a copy with new call options, such as a deadline, so
     * derived stubs keep this concrete type and its isSource method.
     */
    @java.lang.Override
    protected IsSourceServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new IsSourceServiceStub(channel, callOptions);
    }

    public void isSource(org.jalrenor.platform.federation.proto.generated.IsSourceRequest request,
        io.grpc.stub.StreamObserver<org.jalrenor.platform.federation.proto.generated.IsSourceResponse> responseObserver) {
      // Returns at once; the response or the error status arrives later through the observer's
      // onNext/onCompleted or onError callbacks.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getIsSourceMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service IsSourceService.
   */
  public static final class IsSourceServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<IsSourceServiceBlockingV2Stub> {
    private IsSourceServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected IsSourceServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new IsSourceServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     * Blocks until the call ends and reports a non-OK status as the checked StatusException, so
     * callers must handle it at compile time.
     */
    public org.jalrenor.platform.federation.proto.generated.IsSourceResponse isSource(org.jalrenor.platform.federation.proto.generated.IsSourceRequest request) throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getIsSourceMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service IsSourceService.
   */
  public static final class IsSourceServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<IsSourceServiceBlockingStub> {
    private IsSourceServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected IsSourceServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new IsSourceServiceBlockingStub(channel, callOptions);
    }

    /**
     * Blocks like the V2 stub but reports failures as the unchecked StatusRuntimeException.
     */
    public org.jalrenor.platform.federation.proto.generated.IsSourceResponse isSource(org.jalrenor.platform.federation.proto.generated.IsSourceRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getIsSourceMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service IsSourceService.
   */
  public static final class IsSourceServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<IsSourceServiceFutureStub> {
    private IsSourceServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected IsSourceServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new IsSourceServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<org.jalrenor.platform.federation.proto.generated.IsSourceResponse> isSource(
        org.jalrenor.platform.federation.proto.generated.IsSourceRequest request) {
      // The returned future completes with the response, or fails with the call's status
      // exception; cancelling it cancels the call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getIsSourceMethod(), getCallOptions()), request);
    }
  }

  /**
   * Handler id that MethodHandlers switches on; it is the only id bindService passes, so 0 always
   * means IsSource.
   */
  private static final int METHODID_IS_SOURCE = 0;

  /**
   * One handler class implements all four call shapes so that it can be passed to any ServerCalls
   * adapter, but bindService only wraps it with asyncUnaryCall.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The unchecked casts hold because bindService pairs id 0 only with the IsSource request and
      // response types.
      switch (methodId) {
        case METHODID_IS_SOURCE:
          serviceImpl.isSource((org.jalrenor.platform.federation.proto.generated.IsSourceRequest) request,
              (io.grpc.stub.StreamObserver<org.jalrenor.platform.federation.proto.generated.IsSourceResponse>) responseObserver);
          break;
        default:
          // Any other id means the handler was built with an id that has no method, so it fails
          // loudly rather than dropping the call.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The service has no client-streaming or bidi methods, so this entry point has no cases and
      // always throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Pairs the method descriptor with its handler under the cached service descriptor; the returned
   * definition is what a gRPC Server registers to route "IsSource" calls to the given service.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getIsSourceMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              org.jalrenor.platform.federation.proto.generated.IsSourceRequest,
              org.jalrenor.platform.federation.proto.generated.IsSourceResponse>(
                service, METHODID_IS_SOURCE)))
        .build();
  }

  /**
   * Gives gRPC tooling the protobuf schema. The file descriptor comes from the IsSource outer
   * class, and the service is looked up there by the name "IsSourceService".
   */
  private static abstract class IsSourceServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    IsSourceServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return org.jalrenor.platform.federation.proto.generated.IsSource.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName returns null if the file holds no service with this name, so the string
      // must match the proto declaration.
      return getFileDescriptor().findServiceByName("IsSourceService");
    }
  }

  /**
   * Attached at service level in getServiceDescriptor; it adds nothing to the base lookups.
   */
  private static final class IsSourceServiceFileDescriptorSupplier
      extends IsSourceServiceBaseDescriptorSupplier {
    IsSourceServiceFileDescriptorSupplier() {}
  }

  /**
   * Attached to each method descriptor; it holds the proto method name so that reflection can
   * resolve the matching protobuf method.
   */
  private static final class IsSourceServiceMethodDescriptorSupplier
      extends IsSourceServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    IsSourceServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Returns null when methodName does not match a method of the service; getIsSourceMethod
      // always passes "IsSource".
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached lazily by getServiceDescriptor; volatile so that a fully built descriptor is visible to
   * threads that skip the lock.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked locking as getIsSourceMethod.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (IsSourceServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // getIsSourceMethod may lock the same class monitor from inside this block; Java
          // monitors are reentrant, so the nested call cannot deadlock.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new IsSourceServiceFileDescriptorSupplier())
              .addMethod(getIsSourceMethod())
              .build();
        }
      }
    }
    return result;
  }
}
