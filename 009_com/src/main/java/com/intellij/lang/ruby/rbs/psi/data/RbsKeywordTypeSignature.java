/*
 * Enum of the fixed RBS keyword types, each a leaf signature. Serialization writes the constant's
 * name and deserialization looks it up with valueOf, so renaming a constant breaks data already
 * stored. toString lowercases the name.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import java.util.Locale;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * The RBS keyword types; each prints as its keyword ({@code untyped}, {@code self}, ...).
 */
public enum RbsKeywordTypeSignature implements RbsTypeSignature {
  ANY, BOOL, BOT, CLASS, INSTANCE, SELF, TOP, UNTYPED, VOID;

  static final int TAG = 4;

  static final @NotNull RbsTypeSignature.Serializer<RbsKeywordTypeSignature> SERIALIZER =
    (signature, dataStream) -> dataStream.writeName(signature.name());

  /**
   * valueOf throws IllegalArgumentException for a name that matches no constant.
   */
  static final @NotNull RbsTypeSignature.Deserializer<RbsKeywordTypeSignature> DESERIALIZER =
    dataStream -> valueOf(dataStream.readNameString());

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitKeywordTypeSignature(this);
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
  public @NotNull String toString() {
    // Locale.ROOT keeps the lowercasing fixed, so INSTANCE prints instance whatever the default
    // locale is.
    return name().toLowerCase(Locale.ROOT);
  }
}
