// Stand-in for the host: the Ruby plug-in's symbol of a singleton class (class << self).
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.v2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;

public interface SingletonClassSymbol extends Symbol {
  /** The class whose singleton class this is. */
  @NotNull Symbol getOriginSymbol();
}
