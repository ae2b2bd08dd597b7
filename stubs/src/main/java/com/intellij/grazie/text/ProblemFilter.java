// Stand-in for the host: a rule of the grammar checker that drops some of the problems it found in a text.
package com.intellij.grazie.text;

import org.jetbrains.annotations.NotNull;

public abstract class ProblemFilter {
  public abstract boolean shouldIgnore(@NotNull TextProblem problem);
}
