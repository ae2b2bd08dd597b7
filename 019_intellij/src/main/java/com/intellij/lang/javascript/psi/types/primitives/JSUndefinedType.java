/*
 * Models the undefined primitive type, tied to a type source. It overrides the type text, the
 * assignability rule and the equivalence check, and rebuilds copies with a new source through the
 * constructor.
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
  public JSUndefinedType(JSTypeSource source) {
    super(source);
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // Only the CODE format on a TypeScript source prints "any"; any other format, or a
    // non-TypeScript source, prints "undefined".
    return format == TypeTextFormat.CODE && isTypeScript() ? "any" : "undefined";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    if (isJavaScript()) {
      // special named types are never assignable to undefined in JavaScript
      if (elementType instanceof JSSpecialNamedTypeImpl) return false;
    }

    // TypeScript sources accept any type here
    if (getSource().getLanguage() == JSTypeSource.SourceLanguage.TS) return true;

    // Reached only when the JavaScript rejection did not fire and the source language is not TS.
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Source, context and allowResolve are ignored, so any undefined instance counts as
    // equivalent.
    return type instanceof JSUndefinedType;
  }

  @NotNull
  @Override
  protected JSUndefinedType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSUndefinedType(source);
  }
}
