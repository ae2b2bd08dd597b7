// Stand-in for the host: what fills a variable of a live template.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.lookup.LookupElement;

public abstract class Expression {
  /** The value of the variable: none by default. */
  public Result calculateResult(ExpressionContext context) {
    return null;
  }

  /** The value known without long computation: none by default. */
  public Result calculateQuickResult(ExpressionContext context) {
    return null;
  }

  /** The values offered for the variable: none by default. */
  public LookupElement[] calculateLookupItems(ExpressionContext context) {
    return null;
  }
}
