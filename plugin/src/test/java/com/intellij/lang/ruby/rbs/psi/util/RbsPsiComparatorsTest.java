/*
 * Sorts a mixed list of class-body statements with STATEMENT_COMPARATOR and compares the printed
 * list with one fixed order. Four small records implement the declaration interfaces with just the
 * data a comparator could read: name, declaration types, visibility, variable kind or FQN. Their
 * toString methods give the short labels that make up the expected string. Method signatures and
 * type signatures are empty or null, so only those fields can affect the order.
 */
package com.intellij.lang.ruby.rbs.psi.util;

import com.intellij.lang.ruby.rbs.psi.RbsClassStatement;
import com.intellij.lang.ruby.rbs.psi.RbsConstantDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsMethodDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsTypeDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsTypeParameter;
import com.intellij.lang.ruby.rbs.psi.RbsVariableDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsVariableType;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.psi.data.RbsMethodTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.util.Fqn;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RbsPsiComparatorsTest {
  /**
   * Has no overloads and no signatures. Two methods differ only in name, declaration-type set and
   * visibility.
   */
  private record Method(String name, Set<RbsDeclarationType> types, RbsVisibility visibility) implements RbsMethodDeclaration {
    @Override public @Nullable String getName() { return name; }
    @Override public @NotNull Set<RbsDeclarationType> getDeclarationTypes() { return types; }
    @Override public @NotNull RbsVisibility getVisibility() { return visibility; }
    @Override public @NotNull List<RbsMethodTypeSignature> getMethodTypeSignatures() { return List.of(); }
    @Override public boolean isOverloaded() { return false; }
    @Override public String toString() { return name; }
  }

  /**
   * Declaration type and variable kind are held separately, so a class variable can still carry
   * INSTANCE_DECLARATION as it does below.
   */
  private record Variable(String name, RbsVariableType variableType, RbsDeclarationType declarationType) implements RbsVariableDeclaration {
    @Override public @Nullable String getName() { return name; }
    @Override public @NotNull RbsDeclarationType getDeclarationType() { return declarationType; }
    @Override public @NotNull RbsVariableType getVariableType() { return variableType; }
    @Override public @Nullable RbsTypeSignature getTypeSignature() { return null; }
    @Override public String toString() { return name; }
  }

  /**
   * Fqn.INVALID is recognized by identity and printed as "<invalid>" instead of calling join on
   * it.
   */
  private record Constant(Fqn fqn) implements RbsConstantDeclaration {
    @Override public @NotNull Fqn getFqn() { return fqn; }
    @Override public @Nullable RbsTypeSignature getTypeSignature() { return null; }
    @Override public String toString() { return fqn == Fqn.INVALID ? "<invalid>" : fqn.join(); }
  }

  private record TypeAlias(Fqn fqn) implements RbsTypeDeclaration {
    @Override public @NotNull Fqn getFqn() { return fqn; }
    @Override public @NotNull List<@Nullable RbsTypeParameter> getTypeParameters() { return List.of(); }
    @Override public @Nullable RbsTypeSignature getTypeSignature() { return null; }
    @Override public String toString() { return fqn.join(); }
  }

  /**
   * Single-element EnumSets, shared read-only by the Method entries. The entry "both" uses
   * EnumSet.allOf instead.
   */
  private static final Set<RbsDeclarationType> INSTANCE = EnumSet.of(RbsDeclarationType.INSTANCE_DECLARATION);
  private static final Set<RbsDeclarationType> SINGLETON = EnumSet.of(RbsDeclarationType.SINGLETON_DECLARATION);

  @Test
  void statementsSortByGroupThenName() {
    // Copied into an ArrayList because List.of is unmodifiable and sort would throw
    // UnsupportedOperationException.
    List<RbsClassStatement> statements = new ArrayList<>(List.of(
      new Method("zeta", INSTANCE, RbsVisibility.PRIVATE_VISIBILITY),
      new Method("alpha", INSTANCE, RbsVisibility.PUBLIC_VISIBILITY),
      new Method("initialize", INSTANCE, RbsVisibility.PUBLIC_VISIBILITY),
      new Method("build", SINGLETON, RbsVisibility.PUBLIC_VISIBILITY),
      new Method("new", SINGLETON, RbsVisibility.PUBLIC_VISIBILITY),
      new Method("both", EnumSet.allOf(RbsDeclarationType.class), RbsVisibility.PUBLIC_VISIBILITY),
      new Variable("ivar", RbsVariableType.INSTANCE_VARIABLE, RbsDeclarationType.INSTANCE_DECLARATION),
      new Variable("cvar", RbsVariableType.CLASS_VARIABLE, RbsDeclarationType.INSTANCE_DECLARATION),
      new Constant(Fqn.INVALID),
      new Constant(Fqn.of("Foo", "BAR")),
      new Constant(Fqn.of("Foo", "ABC")),
      new TypeAlias(Fqn.of("Foo", "t"))
    ));
    statements.sort(RbsPsiComparators.STATEMENT_COMPARATOR);
    // Traced from the input: the type alias Foo::t first, then constants ABC before BAR with the
    // invalid constant after them, then variables cvar and ivar, then methods. Among methods,
    // "both" comes first, then the singleton methods with new before build, then the instance
    // methods with initialize before alpha before zeta. new and initialize lead their groups
    // despite alphabetical order.
    assertEquals("[Foo::t, Foo::ABC, Foo::BAR, <invalid>, cvar, ivar, both, new, build, initialize, alpha, zeta]",
                 statements.toString());
  }
}
