// Stand-in for the host: told of each usage a usage view adds, and asked which ones it excludes at first.
package com.intellij.usages.impl;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageView;
import org.jetbrains.annotations.NotNull;

public interface UsageViewElementsListener {
  ExtensionPointName<UsageViewElementsListener> EP_NAME = ExtensionPointName.create("com.intellij.usageViewElementsListener");

  default void beforeUsageAdded(@NotNull Usage usage) {
  }

  default boolean isExcludedByDefault(@NotNull UsageView view, @NotNull Usage usage) {
    return false;
  }
}
