// Stand-in for the host: the type-inference part of symbolic execution (infers nothing here).
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.symbolicExpression.SymbolicCall;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;

public class TypeInferenceComponent {
  /** The inferred type of a call argument; unknown here. */
  public @Nullable RType getArgumentType(@NotNull SymbolicCall.SymbolicArgumentInfo argumentInfo) {
    return null;
  }
}
