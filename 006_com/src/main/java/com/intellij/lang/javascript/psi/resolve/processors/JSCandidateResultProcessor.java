package com.intellij.lang.javascript.psi.resolve.processors;

import com.intellij.psi.PsiElement;

/**
 * A processor that also takes elements matching the name but not acceptable as they stand (e.g. not exported),
 * with the message key that says why.
 */
public interface JSCandidateResultProcessor {
  void executeCandidateResult(PsiElement element, String messageKey);
}
