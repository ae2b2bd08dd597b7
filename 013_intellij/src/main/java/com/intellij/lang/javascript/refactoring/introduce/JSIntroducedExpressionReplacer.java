package com.intellij.lang.javascript.refactoring.introduce;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

/**
 * Puts a new expression in place of an introduced expression (a null range: the whole of it) or of the picked part of it,
 * as {@link JSIntroducedExpressionUtil#createReplacer} does; the place is fixed when the replacer is made, before the tree
 * changes.
 */
public class JSIntroducedExpressionReplacer {
  private final JSIntroducedExpressionUtil.Replacer myReplacer;

  public JSIntroducedExpressionReplacer(@NotNull Pair<? extends JSExpression, TextRange> expressionDescriptor) {
    myReplacer = JSIntroducedExpressionUtil.createReplacer(expressionDescriptor);
  }

  @NotNull
  public JSElement replaceExpression(@NotNull JSExpression replacement) {
    return (JSElement)myReplacer.replaceExpression(replacement);
  }
}
