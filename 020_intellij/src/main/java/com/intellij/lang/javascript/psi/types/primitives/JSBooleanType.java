/*
 * Models the boolean type, whose text is either the lowercase primitive name or the wrapper name,
 * and which accepts more assignments than JSPrimitiveType does.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSBooleanType extends JSPrimitiveType {
  public JSBooleanType(boolean aPrimitive, JSTypeSource source, JSTypeContext aStaticOrInstance) {
    super(aPrimitive, source, aStaticOrInstance);
  }

  /**
   * The lowercase name needs a primitive, non-Ecma type and a format other than RESOLVED, so a
   * primitive type under RESOLVED still prints "Boolean".
   */
  @Override
  public @NotNull String getTypeText(final TypeTextFormat format) {
    final String result = (isPrimitive() && !isEcma() && format != TypeTextFormat.RESOLVED) ? "boolean" : "Boolean";

    return result;
  }

  /**
   * Because && binds tighter than ||, Ecma mode accepts any type but void, including a null
   * argument, before the other checks run.
   */
  @Override
  public boolean isDirectlyAssignableType(final @Nullable JSType type, final @Nullable ProcessingContext context) {
    return isEcma() && !(type instanceof JSVoidType) || type instanceof JSBooleanType || type instanceof TypeScriptTypePredicateTypeImpl ||
           super.isDirectlyAssignableType(type, context);
  }
}
