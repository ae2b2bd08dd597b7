/*
 * Represents the void type, with fixed text and id. It keeps the base assignability rules and
 * counts any two instances as equivalent.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSVoidType extends JSSimpleTypeBaseImpl {

  public JSVoidType(final JSTypeSource source) {
    super(source);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    return "void";
  }

  @Override
  @NotNull
  public String getTypeId() {
    return "#void#";
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, @Nullable final ProcessingContext context, final boolean allowResolve) {
    // The source is ignored, so void types from different sources still compare equal.
    return type instanceof JSVoidType;
  }

  @NotNull
  @Override
  protected JSVoidType copyWithNewSource(@NotNull final JSTypeSource source) {
    return new JSVoidType(source);
  }
}
