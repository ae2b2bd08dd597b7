// Stand-in for the host: one ancestor (superclass or mixed-in module) of a Ruby class symbol.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;

public interface ResolveAncestor {
  @NotNull Symbol getSymbol();
}
