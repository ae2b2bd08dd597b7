// Stand-in for the host: a found usage shown in the usage view, made from a refactoring's usage.
package com.intellij.usages;

import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;

public class UsageInfo2UsageAdapter implements Usage {
  private final UsageInfo myUsageInfo;

  public UsageInfo2UsageAdapter(@NotNull UsageInfo usageInfo) {
    myUsageInfo = usageInfo;
  }

  public @NotNull UsageInfo getUsageInfo() {
    return myUsageInfo;
  }
}
