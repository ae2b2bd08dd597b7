/*
 * Models the int type, named "int" when primitive and "Integer" otherwise. Besides whatever the
 * parent accepts, it accepts number and uint types.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSIntType extends JSPrimitiveType {
  public JSIntType(boolean primitive, JSTypeSource source, JSNamedType.StaticOrInstance staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    // Unlike boolean, string and number, the text ignores both the format and isEcma. A primitive
    // int printed in RESOLVED format is still "int".
    return isPrimitive() ? "int" : "Integer";
  }

  @Override
  public boolean isDirectlyAssignableType(JSType type, @Nullable ProcessingContext context) {
    // A number type is accepted without any check of its value. Neither this method nor the parent
    // is given a range to test.
    return type instanceof JSNumberType || type instanceof JSUintType  || super.isDirectlyAssignableType(type, context);
  }
}
