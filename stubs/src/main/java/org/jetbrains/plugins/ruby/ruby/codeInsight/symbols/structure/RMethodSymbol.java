// Stand-in for the host: the Ruby plug-in's symbol of a method.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure;


import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.ArgumentInfo;

import java.util.List;

public interface RMethodSymbol extends Symbol {
  /** The method's parameters; none known here. */
  default @NotNull List<ArgumentInfo> getArgumentInfos() {
    return List.of();
  }
}
