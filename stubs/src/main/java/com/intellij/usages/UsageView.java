// Stand-in for the host: a view listing found usages.
package com.intellij.usages;

import org.jetbrains.annotations.NotNull;

public interface UsageView {
  @NotNull UsageViewPresentation getPresentation();
}
