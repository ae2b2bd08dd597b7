/*
 * Holds an indexed access type as the qualifier type, kept in the inherited myType, plus an
 * optional argument type for later evaluation.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The type of an indexed access q[a]: the qualifier's type indexed by the argument's type, evaluated later. */
public final class JSApplyIndexedAccessType extends JSApplyTypeBase {
  @Nullable private final JSType myArgumentType;

  public JSApplyIndexedAccessType(@NotNull JSType qualifierType, @Nullable JSType argumentType, @NotNull JSTypeSource source) {
    super(qualifierType, source);
    myArgumentType = argumentType;
  }

  /**
   * The qualifier is the base type, so it is what create receives when the type is rebuilt.
   */
  @NotNull
  public JSType getQualifierType() {
    return myType;
  }

  @Nullable
  public JSType getArgumentType() {
    return myArgumentType;
  }

  /**
   * Copies with a replaced qualifier or source keep the same argument type.
   */
  @Override
  @NotNull
  protected JSApplyTypeBase create(@NotNull JSType type, @NotNull JSTypeSource source) {
    return new JSApplyIndexedAccessType(type, myArgumentType, source);
  }
}
