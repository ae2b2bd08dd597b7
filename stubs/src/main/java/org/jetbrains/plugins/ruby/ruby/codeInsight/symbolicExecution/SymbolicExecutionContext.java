// Stand-in for the host: the state of the Ruby engine's symbolic execution, holding its components.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution;

import org.jetbrains.annotations.NotNull;

public interface SymbolicExecutionContext {
  <T> @NotNull T getComponent(@NotNull Class<T> componentClass);
}
