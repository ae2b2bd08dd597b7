// Stand-in for the host: the base of an expression evaluation context bound to a value manager.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

import java.util.Map;

public abstract class EvaluateContextBase<VM extends ValueManager> {
  private final VM myValueManager;

  protected EvaluateContextBase(@NotNull VM valueManager) {
    myValueManager = valueManager;
  }

  public @NotNull VM getValueManager() {
    return myValueManager;
  }

  public abstract @NotNull Promise<EvaluateResult> evaluate(@NotNull String expression, @Nullable Map<String, Object> additionalContext, boolean enableBreak);
}
