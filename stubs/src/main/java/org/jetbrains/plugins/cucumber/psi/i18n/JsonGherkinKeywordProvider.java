// Stand-in for the host: the Gherkin plug-in's keyword table (only the English step keywords here).
package org.jetbrains.plugins.cucumber.psi.i18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinKeywordProvider;

import java.util.Set;

public class JsonGherkinKeywordProvider implements GherkinKeywordProvider {
  private static final Set<String> ENGLISH_STEP_KEYWORDS = Set.of("Given", "When", "Then", "And", "But");
  private static final JsonGherkinKeywordProvider INSTANCE = new JsonGherkinKeywordProvider();

  public static @NotNull GherkinKeywordProvider getKeywordProvider() {
    return INSTANCE;
  }

  @Override
  public String getBaseKeyword(String language, String keyword) {
    // Null here for any language but "en" and for non-step words such as "Feature", unlike the
    // plug-in's table, which maps keywords of every language it lists.
    return "en".equals(language) && ENGLISH_STEP_KEYWORDS.contains(keyword) ? keyword : null;
  }

  @Override
  public boolean isStepKeyword(String keyword) {
    return ENGLISH_STEP_KEYWORDS.contains(keyword);
  }
}
