/*
 * Represents the bigint type, either as the primitive or as its object wrapper, and chooses the
 * text it prints from that.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

/**
 * The bigint primitive type ("bigint"; its wrapper object type "BigInt").
 */
public class JSBigIntType extends JSPrimitiveType {
  public JSBigIntType(boolean primitive, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  protected JSBigIntType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
  }

  /**
   * Only a primitive type printed in a format other than RESOLVED writes "bigint"; a primitive in
   * RESOLVED format, or any non-primitive, writes "BigInt".
   */
  @Override
  public @NotNull String getTypeText(TypeTextFormat format) {
    return isPrimitive() && format != TypeTextFormat.RESOLVED ? "bigint" : "BigInt";
  }
}
