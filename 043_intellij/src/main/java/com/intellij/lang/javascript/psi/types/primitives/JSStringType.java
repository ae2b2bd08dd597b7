/*
 * Models the string type, which accepts null, other string types and named types whose text is
 * "XML" or "XMLList", then falls back to the parent. Its text follows the same primitive, ECMA and
 * format rule as number and boolean. The class is not final, so subclasses also pass the
 * JSStringType test.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStringType extends JSPrimitiveType{
  public JSStringType(boolean primitive, JSTypeSource source, JSNamedType.StaticOrInstance staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  @Override
  public boolean isDirectlyAssignableType(JSType type, @Nullable ProcessingContext context) {
    // The XML names are compared with getTypeText() of the argument, using its default format, not
    // with its resolved text.
    return type instanceof JSNullType || type instanceof JSTypeImpl && ("XML".equals(type.getTypeText()) ||
                                                                        "XMLList".equals(type.getTypeText()))
           || type instanceof JSStringType || super.isDirectlyAssignableType(type, context);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    // A non-primitive string prints "String" in every format. A primitive ECMA string also prints
    // "String".
    return isPrimitive() && !isEcma() && format!=TypeTextFormat.RESOLVED ? "string" : "String";
  }
}
