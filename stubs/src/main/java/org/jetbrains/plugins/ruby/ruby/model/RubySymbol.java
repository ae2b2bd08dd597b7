// Stand-in for the host: a symbol of the Ruby plug-in's symbol API.
package org.jetbrains.plugins.ruby.ruby.model;

import com.intellij.model.Symbol;

import org.jetbrains.annotations.NotNull;

public interface RubySymbol extends Symbol {
  void accept(@NotNull RubySymbolVisitor visitor);
}
