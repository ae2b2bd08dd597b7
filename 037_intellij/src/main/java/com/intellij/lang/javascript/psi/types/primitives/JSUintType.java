/*
 * Models the named "uint" type. It accepts number and int types as directly assignable and defers
 * every other element type to the superclass.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSUintType extends JSSpecialNamedTypeImpl {
  public JSUintType(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Override
  public @NotNull String getTypeText(JSType.TypeTextFormat format) {
    return "uint";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext context) {
    // Both types are accepted on their class alone, and no sign or range check is made on the
    // source type.
    if (elementType instanceof JSNumberType) return true;
    if (elementType instanceof JSIntType) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, context);
  }
}
