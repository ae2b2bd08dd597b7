// Stand-in for the host: a method call as symbolic execution sees it.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.symbolicExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.ArgMapping;

import java.util.List;

public interface SymbolicCall {
  @NotNull List<SymbolicArgumentInfo> getArguments();

  boolean isBlockGiven();

  /** One argument of the call: how it is passed and, for key: value, its key. */
  interface SymbolicArgumentInfo {
    @NotNull ArgMapping.IncomingType getIncomingType();

    @Nullable String getKeyName();
  }
}
