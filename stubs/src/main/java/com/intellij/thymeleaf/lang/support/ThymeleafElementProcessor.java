// Stand-in for the host: receives the declarations found while resolving a Thymeleaf reference.
package com.intellij.thymeleaf.lang.support;

import com.intellij.psi.PsiSubstitutor;
import com.intellij.thymeleaf.lang.support.beans.ThymeleafVariable;
import org.jetbrains.annotations.NotNull;

public interface ThymeleafElementProcessor {
  /** Returns false to stop the processing. */
  boolean processVariable(@NotNull ThymeleafVariable variable, @NotNull PsiSubstitutor substitutor);
}
