/*
 * Leaf signature holding a string literal's value. The value is written and read as a name string,
 * and apply hands the signature itself to the function. Equality and hash follow the value, and
 * toString wraps it in double quotes.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A string literal type; holds the string's value and prints it in double quotes.
 */
public final class RbsStringLiteralSignature implements RbsTypeSignature {
  static final int TAG = 11;

  /**
   * writeName stores the raw value; quotes are added only by toString.
   */
  static final @NotNull RbsTypeSignature.Serializer<RbsStringLiteralSignature> SERIALIZER =
    (signature, dataStream) -> dataStream.writeName(signature.myLiteral);

  static final @NotNull RbsTypeSignature.Deserializer<RbsStringLiteralSignature> DESERIALIZER =
    dataStream -> new RbsStringLiteralSignature(dataStream.readNameString());

  private final @NotNull String myLiteral;

  public RbsStringLiteralSignature(@NotNull String literal) {
    myLiteral = literal;
  }

  public @NotNull String getLiteral() {
    return myLiteral;
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitStringLiteralSignature(this);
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
    return this == obj || obj instanceof RbsStringLiteralSignature that && myLiteral.equals(that.myLiteral);
  }

  @Override
  public int hashCode() {
    return myLiteral.hashCode();
  }

  @Override
  public @NotNull String toString() {
    // For example, a value hello prints "hello".
    return "\"" + myLiteral + "\"";
  }
}
