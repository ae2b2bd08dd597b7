// Stand-in for the Ruby plug-in: a symbol with a presentation.
package org.jetbrains.plugins.ruby.model.presentation;

import com.intellij.model.Symbol;
import org.jetbrains.annotations.NotNull;

public interface PresentableSymbol extends Symbol {
  @NotNull SymbolPresentation getPresentation();
}
