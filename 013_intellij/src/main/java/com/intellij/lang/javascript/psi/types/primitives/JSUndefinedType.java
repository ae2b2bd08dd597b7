/*
 * Represents the undefined type, with fixed text and a fixed id. Two undefined types are equal if
 * they share this class. Whether other types can be assigned depends on the language of this
 * type's own source: JavaScript rejects special named types, TypeScript accepts anything, and
 * other cases use the base rules.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSUndefinedType extends JSSimpleTypeBaseImpl {

  public JSUndefinedType(final JSTypeSource source) {
    super(source);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    return "undefined";
  }

  @Override
  @NotNull
  public String getTypeId() {
    return "#undefined#";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType targetType, @Nullable final ProcessingContext processingContext) {
    // This runs before the TypeScript test, so the refusal holds only when the source is
    // JavaScript.
    if (isJavaScript() && targetType instanceof JSSpecialNamedTypeImpl) return false;
    // The source language of this type decides here, not that of the argument; a
    // TypeScript-sourced undefined returns true for every argument.
    if (getSource().getLanguage() == JSTypeSource.SourceLanguage.TS) return true;
    return super.isDirectlyAssignableTypeImpl(targetType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, @Nullable final ProcessingContext context, final boolean allowResolve) {
    // Neither the source nor allowResolve matter; any two undefined types are equivalent.
    return type instanceof JSUndefinedType;
  }

  @NotNull
  @Override
  protected JSUndefinedType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSUndefinedType(source);
  }
}
