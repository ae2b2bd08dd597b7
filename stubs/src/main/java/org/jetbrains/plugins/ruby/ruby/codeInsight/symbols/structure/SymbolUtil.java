// Stand-in for the host: the Ruby plug-in's symbol lookups (none here).
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure;

import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;
import org.jetbrains.annotations.Nullable;

public final class SymbolUtil {
  public static @Nullable Symbol getSymbolByContainer(@Nullable RContainer container) {
    return null;
  }
}
