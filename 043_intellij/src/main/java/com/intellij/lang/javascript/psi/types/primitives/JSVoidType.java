/*
 * Models the void type, printed "void" in every format and built with the UNKNOWN
 * static-or-instance kind.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSVoidType extends JSSpecialNamedTypeImpl {
  public JSVoidType(final JSTypeSource source) {
    super(source, JSNamedType.StaticOrInstance.UNKNOWN);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    return "void";
  }

  @Override
  public boolean isDirectlyAssignableType(JSType type, @Nullable ProcessingContext context) {
    // Every type, and even a null argument, is reported assignable to void, and the context is
    // ignored. The reverse does not always hold: a boolean in ECMA mode rejects void.
    return true;
  }
}
