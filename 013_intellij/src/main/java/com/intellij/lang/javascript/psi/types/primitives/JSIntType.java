/*
 * Models an integer type whose printed name is "int" when primitive and "Integer" otherwise, and
 * which accepts number and uint types on top of the inherited rules.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSIntType extends JSPrimitiveType {

  public JSIntType(boolean primitive, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    return isPrimitive() ? "int" : "Integer";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // Number and uint are accepted with no range or sign check, so a number type is assignable
    // here just as an int would be.
    if (elementType instanceof JSNumberType) {
      return true;
    }
    if (elementType instanceof JSUintType) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }
}
