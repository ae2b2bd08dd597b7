// Stand-in for the host: the Gherkin plug-in's message bundle (answers the key).
package org.jetbrains.plugins.cucumber;

import org.jetbrains.annotations.NotNull;

public final class CucumberBundle {
  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
