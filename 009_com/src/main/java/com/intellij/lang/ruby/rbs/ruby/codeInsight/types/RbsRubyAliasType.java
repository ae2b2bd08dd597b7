/*
 * Puts an RBS alias name and its type arguments on top of the Ruby type the alias expands to.
 * Member lookup goes straight to the expanded type, while the displayed name comes from the alias.
 * Equality needs the expanded type, name and arguments all to match.
 */
package com.intellij.lang.ruby.rbs.ruby.codeInsight.types;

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
 * The Ruby type an RBS type alias stands for, shown under the alias's name ({@code json[Integer]});
 * its members are those of the type it expands to.
 */
public final class RbsRubyAliasType implements RType {
  private final @NotNull RType myType;
  private final @NotNull String myName;
  private final @NotNull List<RTypeWithNilability> myTypeArguments;

  public RbsRubyAliasType(@NotNull RType type, @NotNull String name, @NotNull List<RTypeWithNilability> typeArguments) {
    myType = type;
    myName = name;
    // `List.copyOf` stores an unmodifiable snapshot, so later edits to the caller's list change
    // neither the name nor equality; it throws on null elements.
    myTypeArguments = List.copyOf(typeArguments);
  }

  public @NotNull RType getType() {
    return myType;
  }

  @Override
  public @NotNull Collection<? extends Symbol> getMembers(@NotNull Symbol.Filter filter, @Nullable PsiElement invocationPoint) {
    // The filter and invocation point pass through unchanged, so the alias lists exactly what its
    // expansion lists.
    return myType.getMembers(filter, invocationPoint);
  }

  @Override
  public @NotNull String getPresentableName() {
    // With no arguments the bare name is shown, such as `json`. Arguments are bracketed and
    // comma-separated, so `pair` with `String` and `Integer` shows as `pair[String, Integer]`.
    return myTypeArguments.isEmpty() ? myName
           : myName + "[" + myTypeArguments.stream().map(it -> it.getType().getPresentableName()).collect(Collectors.joining(", ")) + "]";
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    // Two aliases with the same name and arguments but different expansions are not equal, since
    // the expanded type is compared too.
    return this == obj || obj instanceof RbsRubyAliasType that &&
                          myType.equals(that.myType) && myName.equals(that.myName) && myTypeArguments.equals(that.myTypeArguments);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that `equals` compares.
    return Objects.hash(myType, myName, myTypeArguments);
  }
}
