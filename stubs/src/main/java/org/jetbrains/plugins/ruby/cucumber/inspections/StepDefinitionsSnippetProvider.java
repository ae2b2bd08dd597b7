// Stand-in for the host: the Cucumber-for-Ruby snippet engine: step keyword, text and table or doc string to a step definition.
package org.jetbrains.plugins.ruby.cucumber.inspections;

import org.jetbrains.annotations.Nullable;

public interface StepDefinitionsSnippetProvider {
  String makeSnippet(String keyword, String stepName, @Nullable MultilineArgClassStub multilineArg);
}
