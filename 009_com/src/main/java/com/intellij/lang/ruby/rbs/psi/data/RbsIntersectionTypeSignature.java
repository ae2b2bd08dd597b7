/*
 * Composite type signature for an intersection of member types, kept in order. Serialization
 * writes the member list with RbsSerializationUtil and serializes each member through
 * RbsTypeSignatureSerializationUtil; deserialization rebuilds the list the same way. apply maps
 * each member with the function and wraps the results in a new intersection, without passing the
 * intersection itself to the function. Equality and hash depend on the members in order.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.lang.ruby.rbs.psi.tree.RbsSerializationUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code A & B & ...}.
 */
public final class RbsIntersectionTypeSignature implements RbsTypeSignature {
  static final int TAG = 3;

  static final @NotNull RbsTypeSignature.Serializer<RbsIntersectionTypeSignature> SERIALIZER =
    (signature, dataStream) -> RbsSerializationUtil.serializeList(signature.myTypeSignatures, dataStream,
                                                                   RbsTypeSignatureSerializationUtil::serialize);

  static final @NotNull RbsTypeSignature.Deserializer<RbsIntersectionTypeSignature> DESERIALIZER =
    dataStream -> new RbsIntersectionTypeSignature(
      RbsSerializationUtil.deserializeList(dataStream, RbsTypeSignatureSerializationUtil::deserialize));

  private final @NotNull List<RbsTypeSignature> myTypeSignatures;

  /**
   * List.copyOf stores an unmodifiable list and throws NullPointerException on a null element.
   */
  public RbsIntersectionTypeSignature(@NotNull List<? extends RbsTypeSignature> typeSignatures) {
    myTypeSignatures = List.copyOf(typeSignatures);
  }

  public @NotNull List<RbsTypeSignature> getTypeSignatures() {
    return myTypeSignatures;
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitIntersectionTypeSignature(this);
  }

  @Override
  public @NotNull RbsIntersectionTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
    // Only the members are transformed, and the function never sees this intersection; for
    // example, A & B with leaf members becomes f(A) & f(B).
    return new RbsIntersectionTypeSignature(ContainerUtil.map(myTypeSignatures, it -> it.apply(fun)));
  }

  @Override
  public int getTag() {
    return TAG;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    // Order matters, so A & B is not equal to B & A.
    return this == obj || obj instanceof RbsIntersectionTypeSignature that && myTypeSignatures.equals(that.myTypeSignatures);
  }

  @Override
  public int hashCode() {
    return myTypeSignatures.hashCode();
  }

  @Override
  public @NotNull String toString() {
    // Members print via toMemberString joined by " & "; an empty member list prints an empty
    // string.
    return myTypeSignatures.stream().map(RbsTypeSignatureSerializationUtil::toMemberString).collect(Collectors.joining(" & "));
  }
}
