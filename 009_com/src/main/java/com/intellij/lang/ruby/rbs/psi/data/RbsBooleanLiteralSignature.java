/*
 * Leaf type signature for a boolean literal. The static SERIALIZER and DESERIALIZER write and read
 * only the boolean, and getTag reports the kind's TAG. apply has no children, so it passes the
 * signature itself to the function. Two instances are equal exactly when their booleans match, and
 * toString prints true or false.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The literal type {@code true} or {@code false}.
 */
public final class RbsBooleanLiteralSignature implements RbsTypeSignature {
  /**
   * Tag 1 identifies this kind in serialized data.
   */
  static final int TAG = 1;

  static final @NotNull RbsTypeSignature.Serializer<RbsBooleanLiteralSignature> SERIALIZER =
    (signature, dataStream) -> dataStream.writeBoolean(signature.myLiteral);

  static final @NotNull RbsTypeSignature.Deserializer<RbsBooleanLiteralSignature> DESERIALIZER =
    dataStream -> new RbsBooleanLiteralSignature(dataStream.readBoolean());

  private final boolean myLiteral;

  public RbsBooleanLiteralSignature(boolean literal) {
    myLiteral = literal;
  }

  public boolean getLiteral() {
    return myLiteral;
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitBooleanLiteralSignature(this);
  }

  @Override
  public @NotNull RbsTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
    // A leaf: the function receives this signature, and its result replaces it.
    return fun.apply(this);
  }

  @Override
  public int getTag() {
    return TAG;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    return this == obj || obj instanceof RbsBooleanLiteralSignature that && myLiteral == that.myLiteral;
  }

  @Override
  public int hashCode() {
    return Boolean.hashCode(myLiteral);
  }

  @Override
  public @NotNull String toString() {
    return String.valueOf(myLiteral);
  }
}
