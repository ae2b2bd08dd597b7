/*
 * String primitive type that widens the base-class assignability check. It accepts XML and XMLList
 * types, enum literals with a string value, and other string types before deferring to
 * JSPrimitiveType. Its text is either the lowercase primitive name or the boxed "String".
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

public class JSStringType extends JSPrimitiveType {
  public JSStringType(boolean primitive, JSTypeSource source, JSTypeContext staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, final @Nullable ProcessingContext processingContext) {
    if (elementType instanceof JSTypeImpl) {
      // XML and XMLList are matched by their type text, so any JSTypeImpl printing either name is
      // accepted.
      if ("XML".equals(elementType.getTypeText()) || "XMLList".equals(elementType.getTypeText())) {
        return true;
      }
      JSTypeImpl elementImpl = (JSTypeImpl)elementType;
      if (elementImpl.isEnumLiteral()) {
        // An enum literal is accepted only when it carries a string value. A numeric literal
        // returns false here and never reaches the base class.
        return TypeScriptUtil.getEnumLiteralValue(elementImpl).getStringValue() != null;
      }
    }

    if (elementType instanceof JSStringType) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public @NotNull String getTypeText(JSType.TypeTextFormat format) {
    // A primitive, non-ECMA type prints "string" in any format except RESOLVED. Otherwise the
    // result is "String".
    return isPrimitive() && !isEcma() && format != JSType.TypeTextFormat.RESOLVED ? "string" : "String";
  }
}
