// Stand-in for the host: a usage-statistics rule that accepts the values listed in a resource file.
package com.intellij.internal.statistic.eventLog.validator.rules.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocalFileCustomValidationRule {
  protected LocalFileCustomValidationRule(@NotNull String ruleId, @NotNull Class<?> resourceHolder, @NotNull String relativePath) {
  }

  /**
   * Turns a raw event value into the value looked up in the list, or null when it has none.
   */
  protected abstract @Nullable String createValue(@NotNull String value);
}
