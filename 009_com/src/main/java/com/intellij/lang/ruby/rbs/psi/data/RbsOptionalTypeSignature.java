/*
 * Composite signature wrapping one inner type that may also be nil. Serialization writes only the
 * inner signature through the shared dispatcher. apply rebuilds the wrapper around the mapped
 * inner type, without passing the wrapper itself to the function. Equality compares the inner
 * types, and the hash mixes in TAG.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code T?}: the inner type or nil.
 */
public final class RbsOptionalTypeSignature implements RbsTypeSignature {
  static final int TAG = 6;

  /**
   * The inner signature goes through the dispatcher because it may be of any kind.
   */
  static final @NotNull RbsTypeSignature.Serializer<RbsOptionalTypeSignature> SERIALIZER =
    (signature, dataStream) -> RbsTypeSignatureSerializationUtil.serialize(signature.myTypeSignature, dataStream);

  static final @NotNull RbsTypeSignature.Deserializer<RbsOptionalTypeSignature> DESERIALIZER =
    dataStream -> new RbsOptionalTypeSignature(RbsTypeSignatureSerializationUtil.deserialize(dataStream));

  private final @NotNull RbsTypeSignature myTypeSignature;

  public RbsOptionalTypeSignature(@NotNull RbsTypeSignature typeSignature) {
    myTypeSignature = typeSignature;
  }

  public @NotNull RbsTypeSignature getTypeSignature() {
    return myTypeSignature;
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitOptionalTypeSignature(this);
  }

  @Override
  public @NotNull RbsOptionalTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
    // The result is always a new optional wrapper; only the inner type can change.
    return new RbsOptionalTypeSignature(myTypeSignature.apply(fun));
  }

  @Override
  public int getTag() {
    return TAG;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    return this == obj || obj instanceof RbsOptionalTypeSignature that && myTypeSignature.equals(that.myTypeSignature);
  }

  @Override
  public int hashCode() {
    // Mixing in TAG keeps the hash of String? apart from the hash of a bare String.
    return Objects.hash(TAG, myTypeSignature);
  }

  @Override
  public @NotNull String toString() {
    // The inner type is formatted by toMemberString, and then the question mark is appended.
    return RbsTypeSignatureSerializationUtil.toMemberString(myTypeSignature) + "?";
  }
}
