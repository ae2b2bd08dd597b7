/*
 * Models the number type, whose text follows the same primitive, ECMA and format rule as boolean
 * and string. It accepts null, int, uint and other number types, plus TypeScript enum types, and
 * falls back to the parent for everything else.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSNumberType extends JSPrimitiveType {

  public JSNumberType(boolean primitive, JSTypeSource source, JSNamedType.StaticOrInstance staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    // A primitive non-ECMA number prints "number" in most formats. It prints "Number" when the
    // format is RESOLVED, or when the type is non-primitive or ECMA.
    return isPrimitive() && !isEcma() && format!=TypeTextFormat.RESOLVED ? "number" : "Number";
  }

  @Override
  public boolean isDirectlyAssignableType(JSType type, @Nullable ProcessingContext context) {
    // An enum counts only when the type is a JSTypeImpl whose class resolves to a TypeScriptEnum.
    // The instanceof tests before it short-circuit, so resolveClass runs only when they all fail.
    return type instanceof JSNullType || type instanceof JSIntType  || type instanceof JSUintType ||
           type instanceof JSNumberType || (type instanceof JSTypeImpl && type.resolveClass() instanceof TypeScriptEnum) ||
           super.isDirectlyAssignableType(type, context);
  }
}
