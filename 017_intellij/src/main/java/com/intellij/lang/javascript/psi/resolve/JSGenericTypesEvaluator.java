/*
 * Declares the per-dialect service that resolves generic type parameters in a type, either for a
 * call or from a qualifier expression. getEvaluator picks the implementation from the dialect
 * handlers for an element. GenericEvaluationContext bundles the options and an optional error
 * reporter. NO_OP hands every type back unchanged. The three-argument overload delegates to the
 * four-argument one with DEFAULT_CONTEXT.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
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
   * isGenericProcessingInProgress tests only whether this key has a value in a ProcessingContext.
   */
  Key<JSGenericApplyingContext> ourGenericArgumentsMapKey = Key.create("generic.arguments");
  Key<Boolean> ourHadContravariantGenerics = Key.create("generic.had.contravariant");

  /**
   * Returns false both for a null context and for a context without a value under the
   * generic-arguments key.
   */
  @Contract("null -> false")
  static boolean isGenericProcessingInProgress(@Nullable ProcessingContext context) {
    return context != null && context.get(ourGenericArgumentsMapKey) != null;
  }

  @NotNull
  static JSGenericTypesEvaluator getEvaluator(@Nullable PsiElement context) {
    return JSDialectSpecificHandlersFactory.forElement(context).getGenericTypeEvaluator();
  }

  interface GenericErrorReporter {
    void error(@NotNull final String message);
  }

  /**
   * Options for one evaluation; all fields are final. Both shorter constructors fill in
   * paramToSkip -1 and inferCallGenerics true.
   */
  class GenericEvaluationContext {
    public final int paramToSkip;
    public final boolean inferCallGenerics;
    @Nullable
    public final GenericErrorReporter reporter;

    public GenericEvaluationContext(@Nullable GenericErrorReporter reporter) {
      this(reporter, -1, true);
    }

    public GenericEvaluationContext() {
      this(null, -1, true);
    }

    public GenericEvaluationContext(@Nullable GenericErrorReporter reporter, int paramToSkip, boolean inferCallGenerics) {
      this.paramToSkip = paramToSkip;
      this.reporter = reporter;
      this.inferCallGenerics = inferCallGenerics;
    }
  }

  /**
   * Has no reporter, paramToSkip -1 and inferCallGenerics true; its fields are final, so one
   * shared instance serves every caller.
   */
  GenericEvaluationContext DEFAULT_CONTEXT = new GenericEvaluationContext();
  /**
   * Both evaluate methods return their input type as is, and the evaluation function is SELF.
   */
  JSGenericTypesEvaluator NO_OP = new JSGenericTypesEvaluator() {
    @Override
    public JSType evaluateGenerics(@Nullable JSType withGenerics,
                                   @Nullable JSExpression methodExpressionNode,
                                   @Nullable PsiElement resolveResult,
                                   @NotNull GenericEvaluationContext context) {
      return withGenerics;
    }

    @Override
    public JSType evaluateGenericsFromQualifier(@NotNull JSType withGenerics,
                                                @NotNull JSExpression qualifierExpression,
                                                @NotNull JSExpression methodExpressionNode) {
      return withGenerics;
    }

    @Override
    @NotNull
    public JSGenericTypeEvaluationFunction getEvaluationFunction(@Nullable JSExpression methodExpression,
                                                                 @Nullable PsiElement resolvedFunction,
                                                                 @NotNull GenericEvaluationContext context) {
      return JSGenericTypeEvaluationFunction.SELF;
    }
  };

  /**
   * Delegates with DEFAULT_CONTEXT; the contract promises a non-null result whenever the input
   * type is non-null.
   */
  @Contract("!null,_,_->!null")
  default JSType evaluateGenerics(@Nullable JSType withGenerics,
                                  @Nullable JSExpression methodExpressionNode,
                                  @Nullable PsiElement resolvedFunction) {
    return evaluateGenerics(withGenerics, methodExpressionNode, resolvedFunction, DEFAULT_CONTEXT);
  }

  /**
   * Implementations must keep the contract: a non-null input type yields a non-null result.
   */
  @Contract("!null, _, _, _ -> !null")
  JSType evaluateGenerics(@Nullable JSType withGenerics,
                          @Nullable JSExpression methodExpressionNode,
                          @Nullable PsiElement resolvedFunction, @NotNull GenericEvaluationContext context);

  /**
   * Receives the qualifier expression alongside the method expression. Unlike evaluateGenerics, it
   * requires a non-null type and both expressions.
   */
  @Contract("!null,_,_->!null")
  JSType evaluateGenericsFromQualifier(@NotNull JSType withGenerics,
                                       @NotNull JSExpression qualifierExpression,
                                       @NotNull JSExpression methodExpressionNode);

  /**
   * Returns a reusable function instead of an evaluated type and must never return null; NO_OP
   * answers with SELF.
   */
  @NotNull
  JSGenericTypeEvaluationFunction getEvaluationFunction(@Nullable JSExpression methodExpression,
                                                        @Nullable PsiElement resolvedFunction, @NotNull GenericEvaluationContext context);

}
