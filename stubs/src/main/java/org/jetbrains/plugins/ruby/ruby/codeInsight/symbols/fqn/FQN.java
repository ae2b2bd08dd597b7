// Stand-in for the host: a Ruby fully qualified name from the Ruby engine.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn;

import org.jetbrains.annotations.NotNull;

public interface FQN {
  /** The name with its components joined by "::". */
  @NotNull String getFullPath();

  FQN INVALID = () -> "";
}
