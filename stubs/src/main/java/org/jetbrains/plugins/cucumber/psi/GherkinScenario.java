// Stand-in for the host: a Gherkin scenario (or the background).
package org.jetbrains.plugins.cucumber.psi;

public interface GherkinScenario extends GherkinStepsHolder {
  boolean isBackground();
}
