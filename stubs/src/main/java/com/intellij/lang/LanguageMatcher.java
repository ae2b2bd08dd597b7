// Stand-in for the host: a test whether a language matches.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface LanguageMatcher {
  boolean matchesLanguage(@NotNull Language language);

  /** Matches exactly the given language. */
  static @NotNull LanguageMatcher match(@NotNull Language language) {
    return language::equals;
  }
}
