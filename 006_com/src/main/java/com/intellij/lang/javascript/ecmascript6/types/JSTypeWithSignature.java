package com.intellij.lang.javascript.ecmascript6.types;

import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type expected for an argument, with the overload signature (function) it comes from, when known.
 */
public final class JSTypeWithSignature {
  private final @NotNull JSType myType;
  private final @Nullable JSFunctionItem myFunction;

  public JSTypeWithSignature(@NotNull JSType type) {
    this(type, null);
  }

  public JSTypeWithSignature(@NotNull JSType type, @Nullable JSFunctionItem function) {
    myType = type;
    myFunction = function;
  }

  public @NotNull JSType getType() {
    return myType;
  }

  public @Nullable JSFunctionItem getFunction() {
    return myFunction;
  }

  /** The hash of the type once resolved; the signature does not take part. */
  public int resolvedHashCode() {
    return myType.resolvedHashCode();
  }

  /**
   * The type with the generics of the signature worked out from the call, the argument at {@code index} left out of the
   * inference (it is the one the type is asked for); without a call it is the type as declared.
   */
  public @NotNull JSType evaluateGenerics(@Nullable JSCallItem callItem, int index, @NotNull JSExpectedTypeKind expectedTypeKind) {
    if (callItem == null) return myType;
    JSGenericTypesEvaluator evaluator = JSGenericTypesEvaluator.getEvaluator(callItem.getPsiContext());
    JSType type = evaluator.evaluateGenerics(myType, callItem, myFunction,
                                             new JSGenericTypesEvaluator.GenericEvaluationContext(null, index, expectedTypeKind));
    return type != null ? type : myType;
  }

  /** As {@link #evaluateGenerics(JSCallItem, int, JSExpectedTypeKind)} for a contextual type; the declared type without inference. */
  public @NotNull JSType evaluateGenerics(@Nullable JSCallItem callItem, int index, boolean inferCallGenerics) {
    return inferCallGenerics ? evaluateGenerics(callItem, index, JSExpectedTypeKind.CONTEXTUAL) : myType;
  }
}
