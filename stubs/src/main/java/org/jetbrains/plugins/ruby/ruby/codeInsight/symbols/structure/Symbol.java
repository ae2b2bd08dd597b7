// Stand-in for the host: the Ruby plug-in's symbol of a declaration.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure;

import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;
import org.jetbrains.annotations.NotNull;

public interface Symbol {
  @NotNull FQN getFQNWithNesting();
}
