package org.jalrenor.platform.federation.proto.generated;

public final class IsTarget {
  private IsTarget() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Delegates to the lite overload, which registers nothing because this file declares no
   * extensions.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_jalrenor_platform_federation_v1_is_target_IsTargetRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_jalrenor_platform_federation_v1_is_target_IsTargetRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_jalrenor_platform_federation_v1_is_target_IsTargetResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_jalrenor_platform_federation_v1_is_target_IsTargetResponse_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor split into string pieces; it must stay byte-for-byte in step with
    // the message classes that read the accessor tables below.
    String[] descriptorData = {
      "\n\017is_target.proto\022*com.jalrenor.platform.fed" +
      "eration.v1.is_target\"&\n\017IsTargetRequest\022" +
      "\023\n\013entity_type\030\001 \001(\t\"%\n\020IsTargetResponse" +
      "\022\021\n\tis_target\030\001 \001(\b2\231\001\n\017IsTargetService\022" +
      "\205\001\n\010IsTarget\022;.com.jalrenor.platform.federa" +
      "tion.v1.is_target.IsTargetRequest\032<.com." +
      "jfrog.platform.federation.v1.is_target.I" +
      "sTargetResponseBb\n-org.jalrenor.platform.fe" +
      "deration.proto.generatedP\001Z/code.corp.ex" +
      "ample/infra/pfed-grpc-api/is_targetb\006pro" +
      "to3"
    };
    // Empty dependency array: this file imports no other proto files, so no other descriptors need
    // building first.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Index 0 and index 1 below follow the declaration order of messages in the descriptor;
    // reordering the messages would bind these tables to the wrong types.
    internal_static_com_jalrenor_platform_federation_v1_is_target_IsTargetRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Accessor names are the camel-cased field names and must match the generated getters on the
    // message class, or reflection-based access fails at runtime.
    internal_static_com_jalrenor_platform_federation_v1_is_target_IsTargetRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_jalrenor_platform_federation_v1_is_target_IsTargetRequest_descriptor,
        new String[] { "EntityType", });
    internal_static_com_jalrenor_platform_federation_v1_is_target_IsTargetResponse_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_com_jalrenor_platform_federation_v1_is_target_IsTargetResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_jalrenor_platform_federation_v1_is_target_IsTargetResponse_descriptor,
        new String[] { "IsTarget", });
  }
}
