// Stand-in for the host: the Ruby type of a class/module symbol with its (variance, argument) pairs.
package org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl;

import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RubyVariance;

import java.util.List;

public class RSymbolTypeImpl implements RType {
  private final Symbol mySymbol;
  private final List<Pair<RubyVariance, RType>> myTypeArguments;

  public RSymbolTypeImpl(@NotNull Symbol symbol, @NotNull List<Pair<RubyVariance, RType>> typeArguments) {
    mySymbol = symbol;
    myTypeArguments = List.copyOf(typeArguments);
  }

  public @NotNull Symbol getSymbol() {
    return mySymbol;
  }

  public @NotNull List<Pair<RubyVariance, RType>> getTypeArguments() {
    return myTypeArguments;
  }

  @Override
  public @NotNull String getPresentableName() {
    return mySymbol.getFQNWithNesting().getFullPath();
  }
}
