// Stand-in for the host: the Gherkin plug-in's step definition of some language.
package org.jetbrains.plugins.cucumber.steps;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class AbstractStepDefinition {
  private final PsiElement myElement;

  public AbstractStepDefinition(PsiElement element) {
    myElement = element;
  }

  public @Nullable PsiElement getElement() {
    return myElement;
  }

  public abstract List<String> getVariableNames();

  protected abstract @Nullable String getCucumberRegexFromElement(PsiElement element);
}
