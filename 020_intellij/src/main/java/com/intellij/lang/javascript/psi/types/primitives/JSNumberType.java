/*
 * Models the number type. Its name follows the same primitive/Ecma/format rule as the boolean and
 * string types, and it accepts enums and the int, uint and number types on top of the
 * JSPrimitiveType rules.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSNumberType extends JSPrimitiveType {
  public JSNumberType(boolean aPrimitive, JSTypeSource source, JSTypeContext aStaticOrInstance) {
    super(aPrimitive, source, aStaticOrInstance);
  }

  @Override
  public @NotNull String getTypeText(final TypeTextFormat format) {
    final String result = (isPrimitive() && !isEcma() && format != TypeTextFormat.RESOLVED) ? "number" : "Number";

    return result;
  }

  @Override
  public boolean isDirectlyAssignableType(final @Nullable JSType type, final @Nullable ProcessingContext context) {
    // Any JSTypeImpl that reports itself as an enum counts as numeric, before the other checks
    // run.
    if (type instanceof JSTypeImpl && ((JSTypeImpl)type).isEnum()) return true;
    // A null type falls through to the superclass, which accepts it only when this is the
    // non-primitive Number.
    return type instanceof JSIntType || type instanceof JSUintType || type instanceof JSNumberType || super.isDirectlyAssignableType(type, context);
  }
}
