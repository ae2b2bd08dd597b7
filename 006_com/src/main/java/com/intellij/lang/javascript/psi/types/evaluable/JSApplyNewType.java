package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;

import org.jetbrains.annotations.NotNull;

/** The type of a constructor call: new applied to the base type, evaluated later. */
public final class JSApplyNewType extends JSApplyTypeBase {
  public JSApplyNewType(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    super(baseType, source);
  }

  @Override
  @NotNull
  protected JSApplyTypeBase create(@NotNull JSType type, @NotNull JSTypeSource source) {
    return new JSApplyNewType(type, source);
  }
}
