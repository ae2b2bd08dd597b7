/*
 * Number primitive type that widens the base-class assignability check. It accepts whole enums,
 * enum literals with a numeric value, and the int, uint and number types before deferring to
 * JSPrimitiveType. Its text is either the lowercase primitive name or the boxed "Number".
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNumberType extends JSPrimitiveType {
  public JSNumberType(boolean primitive, JSTypeSource source, JSTypeContext staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  @Override
  public @NotNull String getTypeText(JSType.TypeTextFormat format) {
    // A primitive, non-ECMA type prints "number" in any format except RESOLVED. A boxed type, an
    // ECMA type, or the RESOLVED format gives "Number".
    return isPrimitive() && !isEcma() && format != JSType.TypeTextFormat.RESOLVED ? "number" : "Number";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, final @Nullable ProcessingContext processingContext) {
    if (elementType instanceof JSTypeImpl) {
      JSTypeImpl elementImpl = (JSTypeImpl)elementType;
      // An entire enum type is accepted without looking at its members.
      if (elementImpl.isEnum()) {
        return true;
      }
      if (elementImpl.isEnumLiteral()) {
        // An enum literal is accepted only when it carries a numeric value. A string-valued
        // literal returns false here and never reaches the checks below.
        return TypeScriptUtil.getEnumLiteralValue(elementImpl).getNumericValue() != null;
      }
    }
    if (elementType instanceof JSIntType) return true;
    if (elementType instanceof JSUintType) return true;
    if (elementType instanceof JSNumberType) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }
}
