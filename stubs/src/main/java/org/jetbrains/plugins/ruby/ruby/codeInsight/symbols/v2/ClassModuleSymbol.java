// Stand-in for the host: the Ruby plug-in's symbol of a class or module.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.v2;

import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.annotations.Nullable;

public interface ClassModuleSymbol extends Symbol {
  @Nullable Symbol getSuperClassSymbol(@Nullable Object context);
}
