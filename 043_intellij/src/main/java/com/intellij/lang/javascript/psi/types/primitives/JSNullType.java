/*
 * Models the null type, always printed as "null" and built with the UNKNOWN static-or-instance
 * kind. Its assignability check adds a single case before deferring to the parent: a decorated
 * type marked NULLABLE.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSNullType extends JSSpecialNamedTypeImpl {
  public JSNullType(final JSTypeSource source) {
    super(source, JSNamedType.StaticOrInstance.UNKNOWN);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    return "null";
  }

  @Override
  public boolean isDirectlyAssignableType(JSType type, @Nullable ProcessingContext context) {
    // A decorated type is accepted at once only when its decoration set includes NULLABLE. Other
    // decorated types, like all other types, fall through to the parent check.
    if (type instanceof JSDecoratedTypeImpl) {
      final JSDecoratedTypeImpl t = (JSDecoratedTypeImpl)type;
      if (t.getDecorations().contains(JSDecoratedTypeImpl.TypeDecoration.NULLABLE)) return true;
    }
    return super.isDirectlyAssignableType(type, context);
  }
}
