// Stand-in for the host: the Ruby engine's Object class and its helpers.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;

public interface RObjectClass extends RClass {
  static @NotNull FQN makeNonSingletonClassFqn(@NotNull FQN fqn) {
    return fqn;
  }
}
