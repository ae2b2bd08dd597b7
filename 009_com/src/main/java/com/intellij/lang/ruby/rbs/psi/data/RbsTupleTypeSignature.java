/*
 * Composite signature for a fixed-length list of element types. Serialization writes the list with
 * RbsSerializationUtil and serializes each element through the shared dispatcher; deserialization
 * rebuilds the list in order. apply maps each element and wraps the results in a new tuple,
 * without passing the tuple itself to the function. Equality and hash follow the element list in
 * order.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.lang.ruby.rbs.psi.tree.RbsSerializationUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code [A, B, ...]}: a fixed-length array with one type per position.
 */
public final class RbsTupleTypeSignature implements RbsTypeSignature {
  static final int TAG = 13;

  static final @NotNull RbsTypeSignature.Serializer<RbsTupleTypeSignature> SERIALIZER =
    (signature, dataStream) -> RbsSerializationUtil.serializeList(signature.myTypeSignatures, dataStream,
                                                                   RbsTypeSignatureSerializationUtil::serialize);

  static final @NotNull RbsTypeSignature.Deserializer<RbsTupleTypeSignature> DESERIALIZER =
    dataStream -> new RbsTupleTypeSignature(RbsSerializationUtil.deserializeList(dataStream, RbsTypeSignatureSerializationUtil::deserialize));

  private final @NotNull List<RbsTypeSignature> myTypeSignatures;

  public RbsTupleTypeSignature(@NotNull List<? extends RbsTypeSignature> typeSignatures) {
    // List.copyOf keeps the stored list unaffected by later changes to the caller's list and
    // throws NullPointerException on a null element.
    myTypeSignatures = List.copyOf(typeSignatures);
  }

  public @NotNull List<RbsTypeSignature> getTypeSignatures() {
    return myTypeSignatures;
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitTupleTypeSignature(this);
  }

  @Override
  public @NotNull RbsTupleTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
    // Element count and order are kept; for example, [A, B] with leaf elements maps to [f(A),
    // f(B)].
    return new RbsTupleTypeSignature(ContainerUtil.map(myTypeSignatures, it -> it.apply(fun)));
  }

  @Override
  public int getTag() {
    return TAG;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    // Length and order both count, so [A, B] and [B, A] are unequal.
    return this == obj || obj instanceof RbsTupleTypeSignature that && myTypeSignatures.equals(that.myTypeSignatures);
  }

  @Override
  public int hashCode() {
    return myTypeSignatures.hashCode();
  }

  @Override
  public @NotNull String toString() {
    // An empty tuple prints [ ] with a space inside; otherwise elements are joined by a comma and
    // a space, for example [String, Integer].
    return myTypeSignatures.isEmpty() ? "[ ]" : "[" + StringUtil.join(myTypeSignatures, ", ") + "]";
  }
}
