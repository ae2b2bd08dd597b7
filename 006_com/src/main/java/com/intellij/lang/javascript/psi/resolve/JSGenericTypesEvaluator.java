/*
 * Declares how generic types inside a declared type are resolved against a call, call item or
 * qualifier, and how callers reach the evaluator for an element's dialect. The shared keys let a
 * ProcessingContext carry the current generic mapping, and the presence of that mapping marks
 * generic processing as under way. Call options travel in an immutable context holding an optional
 * error reporter, a parameter index to skip and an expected type kind. NO_OP returns every
 * declared type unchanged.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeEvaluationFunction;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSGenericTypesEvaluator {
  /**
   * Interface fields are implicitly static and final, so these keys are shared by every
   * implementation.
   */
  Key<JSGenericMappings> ourGenericArgumentsMapKey = Key.create("generic.arguments");
  Key<Boolean> ourHadContravariantGenerics = Key.create("generic.had.contravariant");

  @Contract("null -> false")
  static boolean isGenericProcessingInProgress(@Nullable final ProcessingContext context) {
    // A context that exists but holds no mapping counts as not in progress.
    return context != null && context.get(ourGenericArgumentsMapKey) != null;
  }

  static @NotNull JSGenericTypesEvaluator getEvaluator(final @Nullable PsiElement context) {
    // The evaluator is looked up through the dialect handlers chosen for the given element; a null
    // element is passed on as is.
    return JSDialectSpecificHandlersFactory.forElement(context).getTypeEvaluationHelper().getGenericTypeEvaluator();
  }

  /**
   * Shared default with no reporter, paramToSkip -1 and the EXPECTED kind; all its fields are
   * final, so no caller can alter it.
   */
  GenericEvaluationContext DEFAULT_CONTEXT = new GenericEvaluationContext();

  interface GenericErrorReporter {
    /**
     * The reporter field of a context is nullable, so callers must check it before sending error
     * text here.
     */
    void error(@NotNull final String text);
  }

  class GenericEvaluationContext {
    public final int paramToSkip;
    public final JSExpectedTypeKind expectedTypeKind;
    public final @Nullable GenericErrorReporter reporter;

    /**
     * Both shorter constructors use -1 for paramToSkip and EXPECTED as the kind.
     */
    public GenericEvaluationContext(@Nullable final GenericErrorReporter reporter) {
      this(reporter, -1, JSExpectedTypeKind.EXPECTED);
    }

    public GenericEvaluationContext() {
      this(null, -1, JSExpectedTypeKind.EXPECTED);
    }

    public GenericEvaluationContext(@Nullable final GenericErrorReporter reporter,
                                    final int paramToSkip,
                                    JSExpectedTypeKind expectedTypeKind) {
      this.paramToSkip = paramToSkip;
      this.reporter = reporter;
      this.expectedTypeKind = expectedTypeKind;
    }
  }

  /**
   * Every method hands back the declared type untouched, and the evaluation function is SELF.
   */
  JSGenericTypesEvaluator NO_OP = new JSGenericTypesEvaluator() {
    @Override
    public JSType evaluateGenerics(@Nullable JSType declaredType,
                                   @Nullable JSExpression expressionFrom,
                                   @Nullable PsiElement functionDeclaration,
                                   @NotNull GenericEvaluationContext context) {
      return declaredType;
    }

    @Override
    public JSType evaluateGenerics(@Nullable JSType declaredType,
                                   @Nullable JSCallItem expressionFrom,
                                   @Nullable PsiElement functionDeclaration, @NotNull GenericEvaluationContext context) {
      return declaredType;
    }

    @Override
    public JSType evaluateGenericsFromQualifier(@NotNull JSType declaredType,
                                                @NotNull JSExpression qualifier,
                                                @NotNull JSExpression methodExpression) {
      return declaredType;
    }

    @Override
    public @NotNull JSGenericTypeEvaluationFunction getEvaluationFunction(@NotNull JSCallLikeExpression callLikeExpression,
                                                                  @NotNull PsiElement resolvedFunction,
                                                                  @NotNull GenericEvaluationContext context) {
      return JSGenericTypeEvaluationFunction.SELF;
    }
  };

  @Contract("!null,_,_->!null")
  default JSType evaluateGenerics(@Nullable JSType declaredType,
                                  @Nullable final JSExpression expressionFrom,
                                  @Nullable final PsiElement functionDeclaration) {
    // Uses DEFAULT_CONTEXT, so no reporter receives errors.
    return evaluateGenerics(declaredType, expressionFrom, functionDeclaration, DEFAULT_CONTEXT);
  }

  /**
   * Per the contract, a non-null declared type yields a non-null result.
   */
  @Contract("!null, _, _, _ -> !null")
  JSType evaluateGenerics(@Nullable JSType declaredType,
                          @Nullable JSExpression expressionFrom,
                          @Nullable PsiElement functionDeclaration,
                          @NotNull GenericEvaluationContext context);

  /**
   * The same contract holds when the source is a call item.
   */
  @Contract("!null, _, _, _ -> !null")
  JSType evaluateGenerics(@Nullable JSType declaredType,
                          @NotNull JSCallItem expressionFrom,
                          @Nullable PsiElement functionDeclaration, @NotNull GenericEvaluationContext context);

  /**
   * Since contextType may not be null, the contract means the result is never null.
   */
  @Contract("!null,_,_->!null")
  JSType evaluateGenericsFromQualifier(@NotNull JSType contextType,
                                       @NotNull JSExpression qualifier,
                                       @NotNull JSExpression callExpression);

  /**
   * Never null; NO_OP returns SELF.
   */
  @NotNull JSGenericTypeEvaluationFunction getEvaluationFunction(@NotNull JSCallLikeExpression exp,
                                                                  @NotNull PsiElement function,
                                                                  @NotNull GenericEvaluationContext context);
}
