/*
 * Models the Object type, printed as "Object" in every format. It accepts any type at all without
 * consulting the parent check.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSObjectType extends JSSpecialNamedTypeImpl{
  public JSObjectType(final JSTypeSource source, final JSNamedType.StaticOrInstance staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    return "Object";
  }

  @Override
  public boolean isDirectlyAssignableType(JSType type, @Nullable ProcessingContext context) {
    // Returns true for every argument, including null, void and undefined types and even a null
    // reference. The context is ignored.
    return true;
  }
}
