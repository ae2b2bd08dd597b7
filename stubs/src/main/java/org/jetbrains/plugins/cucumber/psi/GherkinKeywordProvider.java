// Stand-in for the host: the Gherkin plug-in's keywords in each spoken language.
package org.jetbrains.plugins.cucumber.psi;

import org.jetbrains.annotations.Nullable;

public interface GherkinKeywordProvider {
  /** The English keyword the keyword of that language stands for, or null. */
  @Nullable String getBaseKeyword(String language, String keyword);

  /** Whether the word starts a step (Given, When, ...) in some language. */
  default boolean isStepKeyword(String keyword) {
    return false;
  }
}
