// Stand-in for the host: the visitor of the Ruby plug-in's symbols.
package org.jetbrains.plugins.ruby.ruby.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.model.impl.RubyGlobalVariableSymbol;

public interface RubySymbolVisitor {
  default void visitGlobalVariableSymbol(@NotNull RubyGlobalVariableSymbol symbol) {
  }
}
