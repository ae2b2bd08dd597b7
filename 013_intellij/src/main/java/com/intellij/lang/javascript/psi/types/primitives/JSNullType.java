/*
 * Represents the null type: it prints as "null", has a fixed type id, is equivalent only to other
 * null types, and can be copied with a new source. Assignability to it accepts nullable-decorated
 * types, accepts any type when the source language is TypeScript, and otherwise defers to the base
 * class.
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

  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    return "null";
  }

  @NotNull
  @Override
  public String getTypeId() {
    return "#null#";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // A decorated type marked NULLABLE can be assigned to null whatever type it decorates.
    if (elementType instanceof JSDecoratedTypeImpl) {
      JSDecoratedTypeImpl decoratedType = (JSDecoratedTypeImpl)elementType;
      if (decoratedType.getDecorations().contains(JSDecoratedTypeImpl.TypeDecoration.NULLABLE)) {
        return true;
      }
    }
    // With a TypeScript source every element type passes; this line is reached only when the
    // nullable check above did not already succeed.
    if (getSource().getLanguage() == JSTypeSource.SourceLanguage.TS) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, @Nullable final ProcessingContext context, final boolean allowResolve) {
    return type instanceof JSNullType;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    final JSNullType result = new JSNullType(source);
    return result;
  }
}
