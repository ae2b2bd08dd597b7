// Stand-in for the host: the Ruby engine's Object class helpers.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;

public final class RObjectClass {
  private RObjectClass() {
  }

  public static @NotNull FQN makeNonSingletonClassFqn(@NotNull FQN fqn) {
    return fqn;
  }
}
