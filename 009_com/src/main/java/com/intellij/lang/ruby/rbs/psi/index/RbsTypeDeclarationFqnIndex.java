/*
 * Registers a stub index from the normalized fully qualified name of each RBS type alias to its
 * declaring PSI element. It feeds the key and element class to the `RbsStubIndex` base and exposes
 * one shared instance.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.mixin.RbsTypeDeclarationMixin;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Type alias declarations by their normalized FQN.
 */
public final class RbsTypeDeclarationFqnIndex extends RbsStubIndex<RbsTypeDeclarationMixin> {
  /**
   * The name must not clash with any other stub index's name, as the platform identifies indexes
   * by it.
   */
  private static final StubIndexKey<String, RbsTypeDeclarationMixin> KEY = StubIndexKey.createIndexKey("rbs.type.declaration.fqn");
  private static final RbsTypeDeclarationFqnIndex INSTANCE = new RbsTypeDeclarationFqnIndex();

  public static @NotNull RbsTypeDeclarationFqnIndex getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull StubIndexKey<String, RbsTypeDeclarationMixin> getKey() {
    return KEY;
  }

  @Override
  @NotNull
  Class<RbsTypeDeclarationMixin> getPsiClass() {
    return RbsTypeDeclarationMixin.class;
  }
}
