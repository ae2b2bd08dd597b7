/*
 * Models the null type. It is written as "null", or as "any" when printed as TypeScript code, and
 * it is equivalent only to other null types. In TypeScript sources it accepts any type; elsewhere
 * it accepts nullable-decorated types plus whatever the base class allows.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSNullType extends JSSimpleTypeBaseImpl {
  public JSNullType(JSTypeSource source) {
    super(source);
  }

  @Override
  public @NotNull String getTypeText(JSType.TypeTextFormat format) {
    // Only the CODE format in TypeScript swaps in "any"; every other format or language prints
    // "null".
    if (format == JSType.TypeTextFormat.CODE && isTypeScript()) return "any";
    return "null";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, final @Nullable ProcessingContext processingContext) {
    if (elementType instanceof JSDecoratedTypeImpl decoratedType) {
      if (decoratedType.getDecorations().contains(JSDecoratedTypeImpl.TypeDecoration.NULLABLE)) return true;
    }
    // A TypeScript source accepts every type, so the decoration check above changes the result
    // only for other languages.
    if (getSource().getLanguage() == JSTypeSource.SourceLanguage.TS) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Equivalence ignores both the context and allowResolve.
    return type instanceof JSNullType;
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSNullType(source);
  }
}
