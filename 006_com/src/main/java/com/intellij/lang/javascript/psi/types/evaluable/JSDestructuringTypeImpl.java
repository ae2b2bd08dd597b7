/*
 * Stands for the type of a variable bound by destructuring and is identified only by that
 * variable. It has no children and is resolved through the evaluator-driven substitution in
 * JSEvaluableOnlyTypeBase. Equivalence and the hash both ignore the type source.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSDestructuringTypeImpl extends JSEvaluableOnlyTypeBase {
  @NotNull private final JSVariable myVariable;

  public JSDestructuringTypeImpl(@NotNull JSVariable variable) {
    // The type source is derived from the variable itself, so callers need not build one.
    super(JSTypeSourceFactory.createTypeSource(variable, true));
    myVariable = variable;
  }

  public JSDestructuringTypeImpl(@NotNull JSVariable variable, @NotNull JSTypeSource source) {
    super(source);
    myVariable = variable;
  }

  @NotNull
  public JSVariable getVariable() {
    return myVariable;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSDestructuringTypeImpl(myVariable, source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                                @Nullable ProcessingContext context,
                                                boolean allowResolve) {
    // Only the variable is compared, so two instances that differ only in source are equivalent.
    return myVariable.equals(((JSDestructuringTypeImpl)type).myVariable);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes the same single field that equivalence compares, which keeps the two consistent.
    return Objects.hash(myVariable);
  }
}
