package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import org.jetbrains.annotations.Nullable;

/**
 * A type processor that gathers what it receives into one evaluation result.
 */
public interface JSTypeEvaluationProcessor extends JSTypeProcessor {
  /** What was gathered; null when nothing was. */
  @Nullable
  JSTypeEvaluationResult getResult();
}
