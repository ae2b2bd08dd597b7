/*
 * Wraps a base type to stand for the result of calling through it. In serialized form it prints as
 * "#call(base)"; in every other format it prints as the evaluated any type for its scope. Copies
 * keep the base and take the new source, and equivalence needs another JSApplyCallType with an
 * equivalent base.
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
    @NotNull JSType type = myType;
    return type;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    if (format == TypeTextFormat.SERIALIZED) {
      String result = "#call(" + myType.getTypeText(format) + ')';
      return result;
    }

    // The text is taken from JSAnyType for this scope, so a TypeScript scope prints "any" and a
    // null or other scope prints "*".
    String result = JSAnyType.get(getScope(), false).getTypeText(format);
    return result;
  }

  @NotNull
  @Override
  public String getTypeId() {
    String id = "#applycall#" + hashCode();

    return id;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    JSApplyCallType result = new JSApplyCallType(myType, newSource);
    return result;
  }

  @Override
  protected boolean isEquivalentToImpl(@NotNull JSType rightType,
                                       ProcessingContext context,
                                       boolean allowResolve) {
    // Only the bases are compared, so two call types with different sources but equivalent bases
    // are equivalent.
    return rightType instanceof JSApplyCallType &&
           myType.isEquivalentTo(((JSApplyCallType)rightType).myType, context, allowResolve);
  }
}
