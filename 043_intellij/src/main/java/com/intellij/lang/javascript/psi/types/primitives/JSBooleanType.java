/*
 * Models the boolean type by choosing its printed name and deciding which other types may be
 * assigned to it. Any type not accepted here is passed on to the parent check.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSBooleanType extends JSPrimitiveType{
  public JSBooleanType(boolean primitive, JSTypeSource source, JSNamedType.StaticOrInstance staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    // Lowercase "boolean" is printed only for a primitive, non-ECMA type outside RESOLVED format.
    // For example, a primitive type printed in RESOLVED format gives "Boolean".
    return isPrimitive() && !isEcma() && format!=TypeTextFormat.RESOLVED ? "boolean" : "Boolean";
  }

  @Override
  public boolean isDirectlyAssignableType(JSType type, @Nullable ProcessingContext context) {
    // In ECMA mode every type except void is accepted. Otherwise only another boolean type, or
    // whatever the parent accepts, is allowed.
    return (isEcma() && !(type instanceof JSVoidType)) || type instanceof JSBooleanType  || super
      .isDirectlyAssignableType(type, context);
  }
}
