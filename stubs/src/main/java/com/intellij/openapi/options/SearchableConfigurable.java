// Stand-in for the host: a settings page with an id to find it by.
package com.intellij.openapi.options;

import org.jetbrains.annotations.NotNull;

public interface SearchableConfigurable extends Configurable {
  @NotNull String getId();

  /** What to run to show the option searched for; null when the page has nothing to show. */
  default @org.jetbrains.annotations.Nullable Runnable enableSearch(String option) {
    return null;
  }
}
