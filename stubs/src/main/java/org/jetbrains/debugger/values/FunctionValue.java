// Stand-in for the host: a function value of the script debugger.
package org.jetbrains.debugger.values;

import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.Scope;

public interface FunctionValue extends Value {
  int getOpenParenLine();

  int getOpenParenColumn();

  @Nullable Scope[] getScopes();

  @NotNull ThreeState hasScopes();

  @NotNull Promise<FunctionValue> resolve();
}
