/*
 * A code-based type that wraps a base type. Only the serialized form exposes the wrapped type, as
 * "#call(" plus the base type's text plus ")". Every other format shows the non-strict any type
 * chosen by this type's scope. Copies keep the base type, and equivalence compares the base types.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class JSApplyCallType extends JSSimpleTypeBaseImpl implements JSCodeBasedType {
  @NotNull
  private final JSType myType;

  public JSApplyCallType(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    super(source);
    myType = baseType;
  }


  @NotNull
  public JSType getBaseType() {
    return myType;
  }

  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    if (format == TypeTextFormat.SERIALIZED) return "#call(" + myType.getTypeText(format) + ')';
    // For example, in a TypeScript scope this prints "any", and elsewhere it prints "*".
    return JSAnyType.get(getScope(), false).getTypeText(format);
  }

  protected int resolvedHashCodeImpl() {
    return hashCode();
  }

  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSApplyCallType(myType, source);
  }

  protected boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    // Base types are compared with the same context and resolve setting.
    return type instanceof JSApplyCallType && myType.isEquivalentTo(((JSApplyCallType)type).myType, context, allowResolve);
  }


}
