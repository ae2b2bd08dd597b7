// Stand-in for the host: how the usages of a search target are searched and shown.
package com.intellij.find.usages.api;

import org.jetbrains.annotations.NotNull;

public interface UsageHandler {
  static @NotNull UsageHandler createEmptyUsageHandler(@NotNull String targetName) {
    return new UsageHandler() {
    };
  }
}
