/*
 * Leaf type signature holding an integer literal of any size. Serialization stores the number as
 * its decimal string through writeName, and deserialization parses it back with the BigInteger
 * string constructor. apply hands the signature itself to the function, and equality, hash and
 * text all come from the BigInteger value.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import java.math.BigInteger;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An integer literal type such as {@code 42}; Ruby integers have no fixed width.
 */
public final class RbsIntegerLiteralSignature implements RbsTypeSignature {
  static final int TAG = 2;

  /**
   * Decimal text keeps any magnitude; for example, 12345678901234567890 round-trips even though it
   * exceeds the range of long.
   */
  static final @NotNull RbsTypeSignature.Serializer<RbsIntegerLiteralSignature> SERIALIZER =
    (signature, dataStream) -> dataStream.writeName(signature.myLiteral.toString());

  /**
   * A malformed string makes the BigInteger constructor throw NumberFormatException.
   */
  static final @NotNull RbsTypeSignature.Deserializer<RbsIntegerLiteralSignature> DESERIALIZER =
    dataStream -> new RbsIntegerLiteralSignature(new BigInteger(dataStream.readNameString()));

  private final @NotNull BigInteger myLiteral;

  public RbsIntegerLiteralSignature(@NotNull BigInteger literal) {
    myLiteral = literal;
  }

  public @NotNull BigInteger getLiteral() {
    return myLiteral;
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitIntegerLiteralSignature(this);
  }

  @Override
  public @NotNull RbsTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
    return fun.apply(this);
  }

  @Override
  public int getTag() {
    return TAG;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    return this == obj || obj instanceof RbsIntegerLiteralSignature that && myLiteral.equals(that.myLiteral);
  }

  @Override
  public int hashCode() {
    return myLiteral.hashCode();
  }

  @Override
  public @NotNull String toString() {
    return myLiteral.toString();
  }
}
