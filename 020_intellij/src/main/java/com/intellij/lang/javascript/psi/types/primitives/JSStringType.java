/*
 * Models the string type, named like the boolean and number types. It accepts XML and XMLList
 * types and any JSStringType, including subclasses, on top of the superclass rules.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStringType extends JSPrimitiveType {
  public JSStringType(boolean aPrimitive, JSTypeSource source, JSTypeContext aStaticOrInstance) {
    super(aPrimitive, source, aStaticOrInstance);
  }

  @Override
  public boolean isDirectlyAssignableType(final @Nullable JSType type, final @Nullable ProcessingContext context) {
    // XML types are recognised by their default type text, so any JSTypeImpl that prints either
    // name is accepted.
    return type instanceof JSTypeImpl && ("XML".equals(type.getTypeText()) || "XMLList".equals(type.getTypeText())) ||
           type instanceof JSStringType ||
           super.isDirectlyAssignableType(type, context);
  }

  /**
   * A primitive, non-Ecma type in any format other than RESOLVED yields "string"; every other case
   * yields "String".
   */
  @Override
  public @NotNull String getTypeText(final TypeTextFormat format) {
    final String result = (isPrimitive() && !isEcma() && format != TypeTextFormat.RESOLVED) ? "string" : "String";

    return result;
  }
}
