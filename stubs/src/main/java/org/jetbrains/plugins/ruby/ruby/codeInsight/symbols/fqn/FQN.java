// Stand-in for the host: a Ruby fully qualified name from the Ruby engine.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface FQN {
  @NotNull List<String> getFullPath();

  FQN INVALID = java.util.Collections::emptyList;
}
