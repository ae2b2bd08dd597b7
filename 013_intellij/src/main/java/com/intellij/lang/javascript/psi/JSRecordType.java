package com.intellij.lang.javascript.psi;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type seen as its members: properties, call and construct signatures, index signatures.
 */
public interface JSRecordType extends JSType {
  @NotNull
  List<TypeMember> getTypeMembers();

  @NotNull
  List<CallSignature> getCallSignatures();

  @NotNull
  Set<String> getPropertyNames();

  boolean hasProperty(@NotNull String name);

  boolean hasProperties();

  boolean hasMembers();

  boolean hasIndexers();

  @Nullable
  PropertySignature findPropertySignature(@NotNull String name);

  @Nullable
  IndexSignature findIndexer(@NotNull IndexSignatureKind kind);

  /**
   * The kind of key an index signature takes.
   */
  enum IndexSignatureKind {
    STRING, NUMERIC, UNKNOWN
  }

  /**
   * Where a member comes from: the elements that declare it.
   */
  interface MemberSource {
  }

  interface TypeMember {
    @NotNull
    MemberSource getMemberSource();
  }

  interface PropertySignature extends TypeMember {
    @NotNull
    String getMemberName();

    @Nullable
    JSType getJSType();

    boolean isOptional();
  }

  interface CallSignature extends TypeMember {
    boolean hasNew();

    @NotNull
    JSFunctionType getFunctionType();
  }

  interface IndexSignature extends TypeMember {
    @NotNull
    IndexSignatureKind getIndexSignatureKind();

    @NotNull
    JSType getMemberParameterType();

    @NotNull
    JSType getMemberType();
  }
}
