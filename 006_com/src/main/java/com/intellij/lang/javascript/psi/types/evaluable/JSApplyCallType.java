/*
 * Models a call's type as a deferred application of a function type, optionally carrying argument
 * types fixed at construction. When none were given, getArgumentTypes falls back to the source
 * element if that element is itself a call item, and otherwise to an empty list.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.evaluation.JSExpressionTypeFactory;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The type of a call: the base (function) type applied to arguments, evaluated later. */
public final class JSApplyCallType extends JSApplyTypeBase implements JSCallItem {
  /** The argument types recorded at the call, or null when the call's own expression gives them. */
  @Nullable private final List<JSType> myArgumentTypes;

  /**
   * Null argument types mean they are read from the source element on demand.
   */
  public JSApplyCallType(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    this(baseType, null, source);
  }

  public JSApplyCallType(@NotNull JSType baseType, @Nullable List<JSType> argumentTypes, @NotNull JSTypeSource source) {
    super(baseType, source);
    myArgumentTypes = argumentTypes;
  }

  /**
   * Rebuilding with a new base type or source passes on the same recorded argument list reference.
   */
  @Override
  @NotNull
  protected JSApplyTypeBase create(@NotNull JSType type, @NotNull JSTypeSource source) {
    return new JSApplyCallType(type, myArgumentTypes, source);
  }

  @Override
  public @Nullable PsiElement getPsiContext() {
    return getSourceElement();
  }

  @Override
  public @NotNull List<JSType> getArgumentTypes(@NotNull JSExpressionTypeFactory argumentTypeFactory) {
    // Recorded types win even when the list is empty; only null falls through to the source
    // element.
    if (myArgumentTypes != null) return myArgumentTypes;
    PsiElement source = getSourceElement();
    // A source element that is null or not a call item gives List.of(), an immutable empty list.
    return source instanceof JSCallItem ? ((JSCallItem)source).getArgumentTypes(argumentTypeFactory) : List.of();
  }
}
