/*
 * Represents the symbol primitive type. Its constructors pass everything on to JSPrimitiveType,
 * and the two-argument form fixes the primitive flag to true.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;

import org.jetbrains.annotations.NotNull;

public class JSSymbolType extends JSPrimitiveType {
  public JSSymbolType(@NotNull final JSTypeSource source, @NotNull final JSTypeContext staticOrInstance) {
    super(true, source, staticOrInstance);
  }

  protected JSSymbolType(@NotNull final JSTypeSource source, @NotNull final java.text.CharacterIterator inputStream) {
    super(source, inputStream);
  }

  public JSSymbolType(boolean primitive, @NotNull final JSTypeSource source, @NotNull final JSTypeContext staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    // Unlike JSStringType, the name is the same for every format and for primitive and
    // non-primitive instances.
    return "symbol";
  }
}
