// Stand-in for the host: the Ruby plug-in's symbol of a file's top level.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.v2;

import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;

public interface TopLevelSymbol extends Symbol {
}
