// Stand-in for the host: a step (keyword and text) of a Gherkin scenario.
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GherkinStep extends GherkinPsiElement {
  @NotNull PsiElement getKeyword();

  @NotNull String getStepName();

  default @Nullable GherkinPystring getPystring() {
    return null;
  }

  default @Nullable GherkinTable getTable() {
    return null;
  }
}
