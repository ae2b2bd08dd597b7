/*
 * Refers to one returned expression of the function given by the type source, storing only its
 * position. The position is serialized as a single int. Hash and equivalence use the source
 * element plus that position. findAssociatedExpression gets the function's returned expressions
 * through stub-based lookup, keeps only those isCountableReturnedExpression accepts, and skips the
 * stored number of them. The stored index is therefore only meaningful under that same filter:
 * changing the filter shifts the expression every saved index points to.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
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

/**
 * A type for expressions returned from a function.
 */
public class JSReturnedExpressionType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType {

  /**
   * Zero-based position among the countable returned expressions only, not among all returns of
   * the function.
   */
  private final int myReturnedExpressionIndex;

  /**
   * @param source represents enclosing function
   */
  public JSReturnedExpressionType(int returnedExpressionIndex, @NotNull JSTypeSource source) {
    super(source);
    myReturnedExpressionIndex = returnedExpressionIndex;
  }

  public JSReturnedExpressionType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    // Reads back the single int written by serialize.
    myReturnedExpressionIndex = JSTypeSerializer.readInt(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeInt(myReturnedExpressionIndex, outputStream);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getSourceElement(), myReturnedExpressionIndex);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    return Objects.equals(getSourceElement(), type.getSourceElement()) &&
           myReturnedExpressionIndex == ((JSReturnedExpressionType)type).myReturnedExpressionIndex;
  }

  @NotNull
  @Override
  protected JSReturnedExpressionType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSReturnedExpressionType(myReturnedExpressionIndex, source);
  }

  @Nullable
  public JSExpression findAssociatedExpression() {
    //utilize fast stub-based code
    PsiElement sourceElement = getSourceElement();
    // A source that is not a function, or a null one, is logged as an error naming its class (or
    // null), and the method returns null instead of throwing.
    if (!(sourceElement instanceof JSFunction)) {
      String className = sourceElement == null ? null : sourceElement.getClass().getSimpleName();
      Logger.getInstance(JSReturnedExpressionType.class).error("Expected function, was " + className);
      return null;
    }
    // With countable returns [a, b, c], index 1 skips a and yields b; index 3 or higher finds
    // nothing and gives null.
    return JSStubBasedPsiTreeUtil.findReturnedExpressions((JSFunction)sourceElement)
      .stream()
      .filter(JSReturnedExpressionType::isCountableReturnedExpression)
      .skip(myReturnedExpressionIndex)
      .findFirst()
      .orElse(null);
  }

  public static boolean isCountableReturnedExpression(@NotNull JSExpression returnedExpression) {
    PsiElement context = returnedExpression.getContext();
    // For return (x) the context of x is the parenthesized expression, so this steps outward past
    // the parentheses to reach the enclosing statement. Only applies when the direct context is
    // parenthesized.
    if (context instanceof JSParenthesizedExpression) {
      // look past the enclosing parentheses
      context = JSUtils.getParentSkipParentheses(context);
    }
    // Counts an expression only if it and its context are both stub based and the context is a
    // return statement or a function expression.
    return JSStubBasedPsiTreeUtil.isStubBased(returnedExpression) &&
           (context instanceof JSReturnStatement || context instanceof JSFunctionExpression) &&
           JSStubBasedPsiTreeUtil.isStubBased(context);
  }
}
