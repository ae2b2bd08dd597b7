/*
 * Wraps an `RbsMethodSymbol` so that Ruby code insight can treat it as an `RMethodSymbol`, taking
 * its name and nested name from the wrapped symbol. Equality and hashing rest only on the wrapped
 * symbol, so the project does not make two wrappers differ.
 */
package com.intellij.lang.ruby.rbs.ruby.codeInsight.symbols;

import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.RMethodSymbol;

/**
 * A method declared in RBS, seen as a Ruby method symbol (e.g. a member of an interface type).
 */
public final class RbsRubyMethodSymbol implements RMethodSymbol {
  private final @NotNull Project myProject;
  private final @NotNull RbsMethodSymbol myMethodSymbol;

  public RbsRubyMethodSymbol(@NotNull Project project, @NotNull RbsMethodSymbol methodSymbol) {
    myProject = project;
    myMethodSymbol = methodSymbol;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public @NotNull FQN getFQNWithNesting() {
    // The name has two parts, the normalized container name then the method name. For example,
    // container `Foo::Bar` and method `baz` give the parts `Foo::Bar` and `baz`.
    return FQN.Builder.create(List.of(myMethodSymbol.getContainerFqn().join(true), myMethodSymbol.getName()), false);
  }

  @Override
  public @NotNull String getName() {
    return myMethodSymbol.getName();
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    // The project is left out of the comparison, so wrappers of the same RBS symbol from two
    // projects count as equal.
    return this == obj || obj instanceof RbsRubyMethodSymbol that && myMethodSymbol.equals(that.myMethodSymbol);
  }

  @Override
  public int hashCode() {
    // The hash uses only the wrapped symbol, matching `equals`.
    return Objects.hash(myMethodSymbol);
  }
}
