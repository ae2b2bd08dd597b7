// Stand-in for the host: the expression the debugger evaluates for a place in the editor (its range and its text); for the debugger's callers.
package com.intellij.xdebugger.evaluation;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpressionInfo {
  private final TextRange myTextRange;
  private final String myExpressionText;

  public ExpressionInfo(@NotNull TextRange textRange, @Nullable String expressionText) {
    myTextRange = textRange;
    myExpressionText = expressionText;
  }

  public @NotNull TextRange getTextRange() {
    return myTextRange;
  }

  /** The text to evaluate; null means the text of the range. */
  public @Nullable String getExpressionText() {
    return myExpressionText;
  }
}
