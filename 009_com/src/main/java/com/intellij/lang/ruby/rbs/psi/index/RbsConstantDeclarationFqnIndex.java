/*
 * A single shared stub index whose string keys map to constant declarations. The base class does
 * the lookup, using the key and the element class given here.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.mixin.RbsConstDeclarationMixin;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Constant declarations by their normalized FQN.
 */
public final class RbsConstantDeclarationFqnIndex extends RbsStubIndex<RbsConstDeclarationMixin> {
  /**
   * The id string is what tells this index apart from the others, so it must be unique.
   */
  private static final StubIndexKey<String, RbsConstDeclarationMixin> KEY = StubIndexKey.createIndexKey("rbs.constant.declaration.fqn");
  private static final RbsConstantDeclarationFqnIndex INSTANCE = new RbsConstantDeclarationFqnIndex();

  public static @NotNull RbsConstantDeclarationFqnIndex getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull StubIndexKey<String, RbsConstDeclarationMixin> getKey() {
    return KEY;
  }

  @Override
  @NotNull
  Class<RbsConstDeclarationMixin> getPsiClass() {
    // The element type of the entries this index returns.
    return RbsConstDeclarationMixin.class;
  }
}
