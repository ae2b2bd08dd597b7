// Stand-in for the host: an intention or fix that tells where it is listed among the others.
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

public interface PriorityAction {
  enum Priority {
    TOP
  }

  @NotNull
  Priority getPriority();
}
