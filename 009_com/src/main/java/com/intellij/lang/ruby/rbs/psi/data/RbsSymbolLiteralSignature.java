/*
 * Leaf signature holding a symbol literal's name without its colon. The name is written and read
 * as a name string, and apply hands the signature itself to the function. Equality and hash follow
 * the name, and toString puts a colon in front.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A symbol literal type; holds the symbol's name without the colon and prints it as {@code :name}.
 */
public final class RbsSymbolLiteralSignature implements RbsTypeSignature {
  static final int TAG = 12;

  /**
   * Only the bare name is stored; the colon is never part of the serialized data.
   */
  static final @NotNull RbsTypeSignature.Serializer<RbsSymbolLiteralSignature> SERIALIZER =
    (signature, dataStream) -> dataStream.writeName(signature.myLiteral);

  static final @NotNull RbsTypeSignature.Deserializer<RbsSymbolLiteralSignature> DESERIALIZER =
    dataStream -> new RbsSymbolLiteralSignature(dataStream.readNameString());

  private final @NotNull String myLiteral;

  public RbsSymbolLiteralSignature(@NotNull String literal) {
    myLiteral = literal;
  }

  public @NotNull String getLiteral() {
    return myLiteral;
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitSymbolLiteralSignature(this);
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
    return this == obj || obj instanceof RbsSymbolLiteralSignature that && myLiteral.equals(that.myLiteral);
  }

  @Override
  public int hashCode() {
    return myLiteral.hashCode();
  }

  @Override
  public @NotNull String toString() {
    // For example, the literal foo prints :foo.
    return ":" + myLiteral;
  }
}
