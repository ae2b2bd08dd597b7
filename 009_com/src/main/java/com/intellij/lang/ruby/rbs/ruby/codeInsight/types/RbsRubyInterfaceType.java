/*
 * Represents an RBS interface as a Ruby type built from its interface symbol, its type arguments
 * and a fixed list of method members given at construction. The name is derived from the symbol's
 * normalized name plus the arguments. Only the symbol and arguments define equality; the member
 * list does not.
 */
package com.intellij.lang.ruby.rbs.ruby.codeInsight.types;

import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.ruby.codeInsight.symbols.RbsRubyMethodSymbol;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeWithNilability;

/**
 * The Ruby type of an RBS interface ({@code _Each[String]}): any object with the interface's
 * methods, which are its members.
 */
public final class RbsRubyInterfaceType implements RType {
  private final @NotNull RbsInterfaceSymbol mySymbol;
  private final @NotNull List<RTypeWithNilability> myTypeArguments;
  /**
   * An unmodifiable copy, fixed for the object's lifetime, because `getMembers` hands it out
   * directly.
   */
  private final @NotNull List<RbsRubyMethodSymbol> myMembers;

  public RbsRubyInterfaceType(@NotNull RbsInterfaceSymbol symbol,
                              @NotNull List<RTypeWithNilability> typeArguments,
                              @NotNull List<RbsRubyMethodSymbol> members) {
    mySymbol = symbol;
    // `List.copyOf` snapshots the arguments, so `getTypeArguments` returns a list callers cannot
    // change; it throws on null elements.
    myTypeArguments = List.copyOf(typeArguments);
    myMembers = List.copyOf(members);
  }

  public @NotNull RbsInterfaceSymbol getSymbol() {
    return mySymbol;
  }

  public @NotNull List<RTypeWithNilability> getTypeArguments() {
    return myTypeArguments;
  }

  @Override
  public @NotNull Collection<? extends Symbol> getMembers(@NotNull Symbol.Filter filter, @Nullable PsiElement invocationPoint) {
    // Returns every member regardless of the filter and invocation point; any narrowing is left to
    // the caller.
    return myMembers;
  }

  @Override
  public @NotNull String getPresentableName() {
    // The normalized name is taken from the symbol's fully qualified name. For example, `_Each`
    // with `String` shows as `_Each[String]`, and `_Each` with no arguments shows as `_Each`.
    String name = mySymbol.getFqn().join(true);
    return myTypeArguments.isEmpty() ? name
           : name + "[" + myTypeArguments.stream().map(it -> it.getType().getPresentableName()).collect(Collectors.joining(", ")) + "]";
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    // Members are not compared, so two instances with the same symbol and arguments are equal even
    // if they were given different member lists.
    return this == obj || obj instanceof RbsRubyInterfaceType that &&
                          mySymbol.equals(that.mySymbol) && myTypeArguments.equals(that.myTypeArguments);
  }

  @Override
  public int hashCode() {
    // Hashes only the symbol and arguments, consistent with `equals`.
    return Objects.hash(mySymbol, myTypeArguments);
  }
}
