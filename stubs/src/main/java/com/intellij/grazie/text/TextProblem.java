// Stand-in for the host: a problem the grammar checker found in a text.
package com.intellij.grazie.text;

import org.jetbrains.annotations.NotNull;

public abstract class TextProblem {
  public abstract @NotNull TextContent getText();

  /** Whether the rule that found this problem belongs to the group. */
  public abstract boolean fitsGroup(@NotNull RuleGroup group);
}
