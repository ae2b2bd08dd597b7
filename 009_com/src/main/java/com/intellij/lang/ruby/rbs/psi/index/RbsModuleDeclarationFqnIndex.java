/*
 * Registers a stub index that maps the normalized fully qualified name of each RBS module
 * declaration to its PSI element. It supplies the key and element class that the `RbsStubIndex`
 * base needs, and exposes the single shared instance.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.mixin.RbsModuleDeclarationMixin;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Module declarations by their normalized FQN.
 */
public final class RbsModuleDeclarationFqnIndex extends RbsStubIndex<RbsModuleDeclarationMixin> {
  /**
   * The index name must differ from every other stub index's name, since the platform tells
   * indexes apart by it.
   */
  private static final StubIndexKey<String, RbsModuleDeclarationMixin> KEY = StubIndexKey.createIndexKey("rbs.module.declaration.fqn");
  private static final RbsModuleDeclarationFqnIndex INSTANCE = new RbsModuleDeclarationFqnIndex();

  public static @NotNull RbsModuleDeclarationFqnIndex getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull StubIndexKey<String, RbsModuleDeclarationMixin> getKey() {
    return KEY;
  }

  @Override
  @NotNull
  Class<RbsModuleDeclarationMixin> getPsiClass() {
    return RbsModuleDeclarationMixin.class;
  }
}
