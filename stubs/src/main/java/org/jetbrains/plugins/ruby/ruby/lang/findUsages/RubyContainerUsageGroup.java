// Stand-in for the host: the Ruby engine's usage group of a class or module.
package org.jetbrains.plugins.ruby.ruby.lang.findUsages;

import com.intellij.usages.UsageGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;

public class RubyContainerUsageGroup implements UsageGroup {
  private final RContainer myContainer;

  public RubyContainerUsageGroup(@NotNull RContainer container) {
    myContainer = container;
  }
}
