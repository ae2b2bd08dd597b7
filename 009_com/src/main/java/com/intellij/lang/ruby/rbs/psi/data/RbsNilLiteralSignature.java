/*
 * Singleton leaf signature for nil. Nothing beyond the kind identifies it, so the serializer
 * writes no data and the deserializer returns the shared INSTANCE. The constructor is private, so
 * other classes cannot make a second instance, and the identity equality inherited from Object is
 * enough.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * The literal type {@code nil}; there is one instance.
 */
public final class RbsNilLiteralSignature implements RbsTypeSignature {
  public static final @NotNull RbsNilLiteralSignature INSTANCE = new RbsNilLiteralSignature();

  static final int TAG = 5;

  /**
   * Writes nothing, because the kind alone determines the value.
   */
  static final @NotNull RbsTypeSignature.Serializer<RbsNilLiteralSignature> SERIALIZER = (signature, dataStream) -> {};

  static final @NotNull RbsTypeSignature.Deserializer<RbsNilLiteralSignature> DESERIALIZER = dataStream -> INSTANCE;

  private RbsNilLiteralSignature() {
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitNilLiteralSignature(this);
  }

  @Override
  public @NotNull RbsTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
    // A leaf: the function receives INSTANCE itself.
    return fun.apply(this);
  }

  @Override
  public int getTag() {
    return TAG;
  }

  @Override
  public @NotNull String toString() {
    return "nil";
  }
}
