// Stand-in for the host: the expression the debugger evaluates for a place in the editor (its range, its text, the text shown); for the debugger's callers.
package com.intellij.xdebugger.evaluation;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpressionInfo {
  private final TextRange myTextRange;
  private final String myExpressionText;
  private final String myDisplayText;

  public ExpressionInfo(@NotNull TextRange textRange) {
    this(textRange, null);
  }

  public ExpressionInfo(@NotNull TextRange textRange, @Nullable String expressionText) {
    this(textRange, expressionText, expressionText);
  }

  public ExpressionInfo(@NotNull TextRange textRange, @Nullable String expressionText, @Nullable String displayText) {
    myTextRange = textRange;
    myExpressionText = expressionText;
    myDisplayText = displayText;
  }

  public @NotNull TextRange getTextRange() {
    return myTextRange;
  }

  /** The text to evaluate; null means the text of the range. */
  public @Nullable String getExpressionText() {
    return myExpressionText;
  }

  public @Nullable String getDisplayText() {
    return myDisplayText;
  }
}
