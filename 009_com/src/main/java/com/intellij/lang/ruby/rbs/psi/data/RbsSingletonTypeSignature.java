/*
 * Signature wrapping a qualified name reference to denote that name's class object. Serialization
 * reuses the qualified-name serializer directly, writing no kind tag for the inner value, because
 * the inner value is always of that kind. apply treats the whole singleton as a leaf, and
 * equality, hash and text follow the wrapped reference.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code singleton(Foo)}: the class object of Foo.
 */
public final class RbsSingletonTypeSignature implements RbsTypeSignature {
  static final int TAG = 10;

  /**
   * No tag is written for the inner reference, so DESERIALIZER must read it with the matching
   * qualified-name deserializer.
   */
  static final @NotNull RbsTypeSignature.Serializer<RbsSingletonTypeSignature> SERIALIZER =
    (signature, dataStream) -> RbsQualifiedNameTypeSignature.SERIALIZER.serialize(signature.myTypeSignature, dataStream);

  static final @NotNull RbsTypeSignature.Deserializer<RbsSingletonTypeSignature> DESERIALIZER =
    dataStream -> new RbsSingletonTypeSignature(RbsQualifiedNameTypeSignature.DESERIALIZER.deserialize(dataStream));

  private final @NotNull RbsQualifiedNameTypeSignature myTypeSignature;

  public RbsSingletonTypeSignature(@NotNull RbsQualifiedNameTypeSignature typeSignature) {
    myTypeSignature = typeSignature;
  }

  public @NotNull RbsQualifiedNameTypeSignature getTypeSignature() {
    return myTypeSignature;
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitSingletonTypeSignature(this);
  }

  /**
   * The name inside is part of this type, so the function gets the singleton type as a whole.
   */
  @Override
  public @NotNull RbsTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
    // The wrapped reference's arguments are not mapped; only the function's result for the whole
    // singleton counts.
    return fun.apply(this);
  }

  @Override
  public int getTag() {
    return TAG;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    return this == obj || obj instanceof RbsSingletonTypeSignature that && myTypeSignature.equals(that.myTypeSignature);
  }

  @Override
  public int hashCode() {
    // TAG is mixed in so the hash differs from the hash of the bare reference.
    return Objects.hash(TAG, myTypeSignature);
  }

  @Override
  public @NotNull String toString() {
    // For example, a reference to Foo prints singleton(Foo); any arguments or nilable mark print
    // inside the parentheses.
    return "singleton(" + myTypeSignature + ")";
  }
}
