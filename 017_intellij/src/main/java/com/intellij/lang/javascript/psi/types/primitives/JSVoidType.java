/*
 * Models the void type, which prints as "void" and whose instances carry only their source; unlike
 * undefined and never it adds no record view or assignability rule of its own.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSVoidType extends JSSimpleTypeBaseImpl {

  public JSVoidType(@NotNull JSTypeSource source) {
    super(source);
  }

  @Override
  public @NotNull String getTypeText(TypeTextFormat format) {
    return "void";
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return this.getClass().hashCode();
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                             @Nullable ProcessingContext context,
                                             boolean allowResolve) {
    // Arguments are ignored: any two void types that reach this check are equivalent, which
    // matches the class-based hash.
    return true;
  }

  @Override
  protected @NotNull JSVoidType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new JSVoidType(newSource);
  }
}
