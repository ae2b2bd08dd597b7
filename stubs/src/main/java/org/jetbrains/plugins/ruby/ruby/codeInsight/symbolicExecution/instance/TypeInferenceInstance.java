// Stand-in for the host: one run of type inference over symbolic execution.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.instance;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface TypeInferenceInstance {
  /** Where a call is being inferred. */
  interface CallContext {
    @NotNull PsiElement getElement();
  }
}
