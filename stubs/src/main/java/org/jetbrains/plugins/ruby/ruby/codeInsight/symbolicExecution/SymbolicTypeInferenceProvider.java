// Stand-in for the host: type inference over symbolic execution (infers nothing here).
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.instance.TypeInferenceInstance;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.symbolicExpression.SymbolicCall;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.REmptyType;

/**
 * getReceiverType ignores its arguments and always returns REmptyType.INSTANCE here.
 */
public final class SymbolicTypeInferenceProvider {
  private SymbolicTypeInferenceProvider() {
  }

  public static @NotNull RType getReceiverType(@NotNull SymbolicCall call,
                                               @NotNull TypeInferenceComponent component,
                                               @NotNull TypeInferenceInstance.CallContext callContext) {
    return REmptyType.INSTANCE;
  }
}
