/*
 * Models the undefined type, printed "undefined" in every format and built with the UNKNOWN
 * static-or-instance kind. It overrides no assignability check, so that behaviour is whatever the
 * named-type base provides.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;

import org.jetbrains.annotations.NotNull;

public final class JSUndefinedType extends JSSpecialNamedTypeImpl {
  public JSUndefinedType(final JSTypeSource source) {
    super(source, JSNamedType.StaticOrInstance.UNKNOWN);
  }

  @NotNull
  @Override
  public String getTypeText(final JSType.TypeTextFormat format) {
    return "undefined";
  }
}
