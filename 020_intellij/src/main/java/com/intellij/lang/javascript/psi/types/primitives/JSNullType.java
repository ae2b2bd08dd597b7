/*
 * Models the null type. Its text is fixed, and any two null types are equivalent whatever their
 * source. Assignability is decided by a nullable decoration first, then by the source language,
 * then by the shared cast rules.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSNullType extends JSSimpleTypeBaseImpl {
  public JSNullType(final JSTypeSource aSource) {
    super(aSource);
  }

  @Override
  public @NotNull String getTypeText(TypeTextFormat format) {
    final String nullString = "null";
    return nullString;
  }

  /**
   * The checks run in order: a decorated type marked NULLABLE is accepted, then a TypeScript
   * source accepts every argument, including null. Only after both does JSTypeCastUtil decide.
   */
  @Override
  public boolean isDirectlyAssignableType(final @Nullable JSType type, final @Nullable ProcessingContext context) {
    if (type instanceof JSDecoratedTypeImpl &&
        ((JSDecoratedTypeImpl)type).getDecorations().contains(JSDecoratedTypeImpl.TypeDecoration.NULLABLE)) return true;
    if (getSource().getLanguage() == JSTypeSource.SourceLanguage.TS) return true;

    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, type, context).isAssignable();
  }

  @Override
  public boolean isEquivalentTo(@Nullable final JSType type, @Nullable final ProcessingContext context) {
    return type instanceof JSNullType || JSTypeCastUtil.isEquivalentCommon(this, type, context);
  }

  /**
   * Builds a fresh instance, so the receiver keeps its own source.
   */
  @Override
  public @NotNull JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    final JSNullType result = new JSNullType(source);
    return result;
  }
}
