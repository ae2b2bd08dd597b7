/*
 * Stands for the value returned by one return in a function, identified by its position among the
 * countable returned expressions. findAssociatedExpression locates the expression by skipping that
 * many countable returns in the source function, and evaluate asks the evaluator to type it. Only
 * the index is serialized after the base data, and hashing and equivalence pair it with the source
 * element.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReturnedExpressionType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType {
  /**
   * Zero-based position that counts only expressions accepted by isCountableReturnedExpression,
   * not every return statement.
   */
  private final int myReturnedExpressionIndex;

  public JSReturnedExpressionType(int returnedExpressionIndex, @NotNull JSTypeSource source) {
    super(source);
    myReturnedExpressionIndex = returnedExpressionIndex;
  }

  public JSReturnedExpressionType(@NotNull JSTypeSource actualSource, @NotNull CharacterIterator text) {
    super(actualSource);
    myReturnedExpressionIndex = JSTypeSerializer.readInt(text);
  }

  @Override
  public void serialize(@NotNull StringBuilder output) {
    super.serialize(output);
    JSTypeSerializer.writeInt(myReturnedExpressionIndex, output);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getSourceElement(), myReturnedExpressionIndex);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType otherType, @Nullable ProcessingContext context, boolean strict) {
    return Objects.equals(getSourceElement(), otherType.getSourceElement())
    && myReturnedExpressionIndex == ((JSReturnedExpressionType)otherType).myReturnedExpressionIndex;
  }

  @Override
  protected @NotNull JSReturnedExpressionType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSReturnedExpressionType(myReturnedExpressionIndex, source);
  }

  /**
   * Logs an error and returns null when the source element is not a function. Otherwise index 1
   * skips the first countable expression and returns the second, and an index past the last one
   * gives null.
   */
  public @Nullable JSExpression findAssociatedExpression() {
    PsiElement sourceElement = getSourceElement();

    if (!(sourceElement instanceof JSFunction)) {
      String className = sourceElement == null ? null : sourceElement.getClass().getSimpleName();
      Logger.getInstance(JSReturnedExpressionType.class).error("Expected function, was " + className);
      return null;
    }

    return JSStubBasedPsiTreeUtil.findReturnedExpressions((JSFunction)sourceElement)
      .stream().filter(JSReturnedExpressionType::isCountableReturnedExpression)
      .skip(myReturnedExpressionIndex)
      .findFirst().orElse(null);
  }

  /**
   * One layer of parentheses around the expression is looked through before checking its context.
   * The expression and that context must both be stub based, and the context must be a return
   * statement or a function expression. The same test has to be used wherever such indexes are
   * created, or they would point at different expressions.
   */
  public static boolean isCountableReturnedExpression(@NotNull JSExpression returnedExpression) {
    PsiElement context = returnedExpression.getContext();
    if (context instanceof JSParenthesizedExpression) {
      context = JSUtils.getParentSkipParentheses(context);
    }

    return JSStubBasedPsiTreeUtil.isStubBased(returnedExpression) && (context instanceof JSReturnStatement || context instanceof JSFunctionExpression) &&
           JSStubBasedPsiTreeUtil.isStubBased(context);
  }

  /**
   * Adds nothing when no expression matches the index.
   */
  @Override
  public void evaluate(@NotNull JSTypeEvaluator evaluator) {
    JSExpression associatedExpression = findAssociatedExpression();

    if (associatedExpression != null) {
      evaluator.evaluateTypes(associatedExpression);
    }
  }
}
