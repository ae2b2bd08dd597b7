/*
 * Models the uint type, always printed "uint". It extends the named-type base directly rather than
 * the primitive base. It therefore has no primitive flag and does not get the primitive base's
 * equivalence rule.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSUintType extends JSSpecialNamedTypeImpl{
  public JSUintType(final JSTypeSource source, final JSNamedType.StaticOrInstance staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    return "uint";
  }

  @Override
  public boolean isDirectlyAssignableType(JSType type, @Nullable ProcessingContext context) {
    // Accepts number and int types without any value check, mirroring int, which accepts number
    // and uint.
    return type instanceof JSNumberType || type instanceof JSIntType  || super.isDirectlyAssignableType(type, context);
  }
}
