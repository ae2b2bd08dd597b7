/*
 * Represents the TypeScript never type. Its text is "never" and its id is "#never#", and
 * equivalence is tested only by class. Copying builds a fresh instance on the new source, since
 * the class has no other state.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptNeverJSTypeImpl extends JSSimpleTypeBaseImpl {

  public TypeScriptNeverJSTypeImpl(@NotNull final JSTypeSource source) {
    super(source);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    return "never";
  }

  @Override
  @NotNull
  public String getTypeId() {
    return "#never#";
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, @Nullable final ProcessingContext context, final boolean allowResolve) {
    // Any two never types are equivalent, whatever their source or the resolve flag.
    return type instanceof TypeScriptNeverJSTypeImpl;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptNeverJSTypeImpl(source);
  }
}
