/*
 * Models the number type, primitive or boxed: it picks its printed name from primitiveness,
 * language and format, and accepts enums and the integer types as assignable before deferring to
 * JSPrimitiveType.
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
  public JSNumberType(boolean isPrimitive, JSTypeSource source, JSTypeContext staticOrInstance) {
    super(isPrimitive, source, staticOrInstance);
  }


  @Override
  @NotNull
  public String getTypeText(JSType.TypeTextFormat format) {
    // Lowercase "number" appears only for a primitive outside ECMA when the format isn't RESOLVED;
    // a primitive in RESOLVED format still prints "Number".
    return isPrimitive() && !isEcma() && format != JSType.TypeTextFormat.RESOLVED ? "number" : "Number";
  }

  @Override
  public boolean isDirectlyAssignableType(final @Nullable JSType type, final @Nullable ProcessingContext context) {
    // Enum types count as numbers here, ahead of the class checks below.
    if (type instanceof JSTypeImpl &&
        ((JSTypeImpl)type).isEnum()) return true;
    // JSIntType, JSUintType and any JSNumberType, primitive or not, are accepted outright;
    // anything else goes to the superclass rule.
    return type instanceof JSIntType || type instanceof JSUintType ||
           type instanceof JSNumberType || super.isDirectlyAssignableType(type, context);
  }
}
