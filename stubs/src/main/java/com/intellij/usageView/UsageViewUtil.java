// Stand-in for the host: helpers of the usages view.
package com.intellij.usageView;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public final class UsageViewUtil {
  private UsageViewUtil() {
  }

  public static UsageInfo @NotNull [] toUsageInfoArray(@NotNull Collection<? extends UsageInfo> collection) {
    return collection.toArray(UsageInfo.EMPTY_ARRAY);
  }
}
