// Stand-in for the host: the snippet code of the cucumber gem itself, which the host runs (not here: it fails, so callers use their fallback).
package org.jetbrains.plugins.ruby.cucumber.inspections;

public class CucumberOriginalStepDefinitionsSnippetProvider implements StepDefinitionsSnippetProvider {
  @Override
  public String makeSnippet(String keyword, String stepName, MultilineArgClassStub multilineArg) {
    throw new UnsupportedOperationException("The cucumber gem's snippet code is not available");
  }
}
