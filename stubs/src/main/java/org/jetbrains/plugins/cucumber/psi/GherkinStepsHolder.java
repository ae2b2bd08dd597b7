// Stand-in for the host: a Gherkin scenario or background.
package org.jetbrains.plugins.cucumber.psi;

import org.jetbrains.annotations.NotNull;

public interface GherkinStepsHolder extends GherkinPsiElement {
  @NotNull String getScenarioName();
}
