/*
 * Builds a Ruby generic type for a class or module symbol from the type variables declared for it
 * in RBS. It looks up the RBS type variables stored under the symbol's fully qualified name, then
 * pairs each parameter position's variance with the type argument supplied at that position.
 * Returns null when no type variables are found, so symbols that are neither generic classes nor
 * generic modules get no type from this provider.
 */
package com.intellij.lang.ruby.rbs.ruby.types;

import com.intellij.lang.ruby.rbs.model.RbsTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.SymbolUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RubyTypeProvider;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RubyVariance;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.REmptyType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RSymbolTypeImpl;

public final class RbsRubyTypeProvider implements RubyTypeProvider {
  @Override
  public @Nullable RType createTypeBySymbol(@NotNull Symbol symbol, @NotNull List<RType> typeArguments) {
    Project project = symbol.getProject();
    GlobalSearchScope globalSearchScope = GlobalSearchScope.allScope(project);
    // The name is built from the nesting path, so the RBS lookup uses the same fully qualified
    // name as the Ruby symbol.
    Fqn fqn = Fqn.of(symbol.getFQNWithNesting().getFullPath());

    // Keys are parameter positions and values are the type variable symbols declared at that
    // position; a position may hold more than one.
    MultiMap<Integer, RbsContainerTypeVariableSymbol> typeVariableSymbols;
    if (SymbolUtil.getClassTypes().contains(symbol.getType())) {
      RbsClassSymbol rbsClassSymbol = new RbsClassSymbol(fqn);
      typeVariableSymbols = rbsClassSymbol.getTypeVariableSymbols(project, globalSearchScope);
    }
    else if (SymbolUtil.getModuleTypes().contains(symbol.getType())) {
      RbsModuleSymbol rbsModuleSymbol = new RbsModuleSymbol(fqn);
      typeVariableSymbols = rbsModuleSymbol.getTypeVariableSymbols(project, globalSearchScope);
    }
    else {
      // Symbols that are neither classes nor modules get an empty map and therefore a null result
      // below.
      typeVariableSymbols = MultiMap.empty();
    }

    if (typeVariableSymbols.isEmpty()) return null;

    List<Pair<RubyVariance, RType>> zippedArguments = new ArrayList<>();
    // max is the highest position plus one, so gaps are still covered: keys {0, 2} give max 3, and
    // position 1 gets invariant variance. orElseThrow cannot fire because the map was checked to
    // be non-empty above.
    int max = typeVariableSymbols.keySet()
                                 .stream()
                                 .max(Comparator.naturalOrder())
                                 .map(it -> it + 1)
                                 .orElseThrow(); // guaranteed to be not null
    for (int i = 0; i < max; i++) {
      // Only the first symbol at a position is used; an absent position yields null, which
      // getVariance maps to invariant.
      RbsTypeVariableSymbol typeVariableSymbol = ContainerUtil.getFirstItem(typeVariableSymbols.get(i));
      RubyVariance variance = getVariance(typeVariableSymbol);
      // Missing arguments become REmptyType and arguments beyond max are dropped: with two
      // parameters and one argument, the second pair holds the empty type.
      RType type = ContainerUtil.getOrElse(typeArguments, i, REmptyType.INSTANCE);

      zippedArguments.add(
        new Pair<>(variance, type)
      );
    }

    return new RSymbolTypeImpl(symbol, zippedArguments);
  }

  /**
   * Maps the RBS variance one-to-one onto the Ruby variance and treats a missing type variable as
   * invariant.
   */
  private static @NotNull RubyVariance getVariance(@Nullable RbsTypeVariableSymbol typeVariableSymbol) {
    if (typeVariableSymbol == null) {
      return RubyVariance.INVARIANT;
    }
    // A switch expression without a default must cover every enum constant, so a new variance
    // constant would fail to compile here.
    RubyVariance rubyVariance = switch (typeVariableSymbol.getVariance()) {
      case INVARIANT -> RubyVariance.INVARIANT;
      case COVARIANT -> RubyVariance.COVARIANT;
      case CONTRAVARIANT -> RubyVariance.CONTRAVARIANT;
    };
    return rubyVariance;
  }
}
