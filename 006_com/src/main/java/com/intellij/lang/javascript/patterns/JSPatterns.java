/*
 * Holds static factories for IntelliJ element patterns over JavaScript trees. Most of them match
 * only by element class. The reference factory returns a pattern that can be narrowed by name.
 * jsArgument adds a condition to the expression pattern: it walks up from the expression to its
 * argument list and call, then hands the called expression to the given method pattern.
 */
package com.intellij.lang.javascript.patterns;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

/** Entry points of the patterns of JavaScript elements. */
public final class JSPatterns {
  /**
   * The class has no instances and is used only through its static methods.
   */
  private JSPatterns() {
  }

  public static @NotNull PsiElementPattern.Capture<JSExpression> jsExpression() {
    return new PsiElementPattern.Capture<>(JSExpression.class);
  }

  public static @NotNull JSReferenceExpressionPattern jsReferenceExpression() {
    return new JSReferenceExpressionPattern();
  }

  public static @NotNull PsiElementPattern.Capture<JSLiteralExpression> jsLiteralExpression() {
    return new PsiElementPattern.Capture<>(JSLiteralExpression.class);
  }

  public static @NotNull PsiElementPattern.Capture<JSProperty> jsProperty() {
    return new PsiElementPattern.Capture<>(JSProperty.class);
  }

  /**
   * An expression that is the argument at {@code index} of a call whose called expression matches
   * {@code methodPattern}.
   */
  public static @NotNull PsiElementPattern.Capture<JSExpression> jsArgument(@NotNull ElementPattern<? extends PsiElement> methodPattern,
                                                                             int index) {
    return jsExpression().with(new PatternCondition<>("jsArgument") {
      @Override
      public boolean accepts(@NotNull JSExpression expression, ProcessingContext context) {
        // The expression must sit directly in the argument list. In f(a + b) the b fails, since
        // its parent is the binary expression.
        if (!(expression.getParent() instanceof JSArgumentList argumentList)) return false;
        if (!(argumentList.getParent() instanceof JSCallExpression call)) return false;
        JSExpression[] arguments = argumentList.getArguments();
        // The bounds are checked first, so a negative or too-large index gives false instead of an
        // exception. The identity test then fixes the position: in f(x, y) with index 1, only y
        // matches. The method pattern is tried last, with the same context.
        return index >= 0 && index < arguments.length && arguments[index] == expression &&
               methodPattern.accepts(call.getMethodExpression(), context);
      }
    });
  }
}
