// Stand-in for the host: the Ruby plug-in's symbol of a global variable.
package org.jetbrains.plugins.ruby.ruby.model.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.model.RubySymbol;
import org.jetbrains.plugins.ruby.ruby.model.RubySymbolVisitor;

public interface RubyGlobalVariableSymbol extends RubySymbol {
  @NotNull String getName();

  @Override
  default void accept(@NotNull RubySymbolVisitor visitor) {
    visitor.visitGlobalVariableSymbol(this);
  }
}
