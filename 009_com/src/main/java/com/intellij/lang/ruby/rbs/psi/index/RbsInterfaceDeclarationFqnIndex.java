/*
 * Registers a stub index that maps the normalized fully qualified name of each RBS interface
 * declaration to its PSI element. It supplies the key and element class that the `RbsStubIndex`
 * base works with, and callers reach it through the one shared instance.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.mixin.RbsInterfaceDeclarationMixin;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Interface declarations by their normalized FQN.
 */
public final class RbsInterfaceDeclarationFqnIndex extends RbsStubIndex<RbsInterfaceDeclarationMixin> {
  private static final StubIndexKey<String, RbsInterfaceDeclarationMixin> KEY = StubIndexKey.createIndexKey("rbs.interface.declaration.fqn");
  /**
   * `KEY` is declared above, so static initialization sets it before this instance is built and
   * `getKey()` never returns null.
   */
  private static final RbsInterfaceDeclarationFqnIndex INSTANCE = new RbsInterfaceDeclarationFqnIndex();

  public static @NotNull RbsInterfaceDeclarationFqnIndex getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull StubIndexKey<String, RbsInterfaceDeclarationMixin> getKey() {
    return KEY;
  }

  @Override
  @NotNull
  Class<RbsInterfaceDeclarationMixin> getPsiClass() {
    return RbsInterfaceDeclarationMixin.class;
  }
}
