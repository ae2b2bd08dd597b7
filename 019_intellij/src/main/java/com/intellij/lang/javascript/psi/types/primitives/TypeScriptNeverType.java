/*
 * Models TypeScript's never type, which prints as "never" in every text format. A copy is a fresh
 * instance carrying the new source, and assignability is inherited unchanged from the base class.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptNeverType extends JSSimpleTypeBaseImpl {
  public TypeScriptNeverType(@NotNull JSTypeSource source) {
    super(source);
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    return "never";
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Source, context and allowResolve are not consulted; only the runtime class decides
    // equivalence.
    return type instanceof TypeScriptNeverType;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptNeverType(source);
  }
}
