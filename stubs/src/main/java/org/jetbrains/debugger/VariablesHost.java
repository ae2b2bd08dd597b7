// Stand-in for the host: loads and holds the child variables of a scope or object.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;

import java.util.List;

public abstract class VariablesHost<VM extends ValueManager> {
  public final VM valueManager;

  public VariablesHost(@NotNull VM valueManager) {
    this.valueManager = valueManager;
  }

  /** Loads the variables. */
  protected abstract @NotNull Promise<List<Variable>> load();

  /** Marks the loaded variables as belonging to the current suspend state (nothing to mark here). */
  public void updateCacheStamp() {
  }
}
