/*
 * A single shared stub index whose string keys map to class declarations. The base class does the
 * lookup, using the key and the element class given here.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.mixin.RbsClassDeclarationMixin;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Class declarations by their normalized FQN.
 */
public final class RbsClassDeclarationFqnIndex extends RbsStubIndex<RbsClassDeclarationMixin> {
  /**
   * The id string is what tells this index apart from the others, so it must be unique.
   */
  private static final StubIndexKey<String, RbsClassDeclarationMixin> KEY = StubIndexKey.createIndexKey("rbs.class.declaration.fqn");
  private static final RbsClassDeclarationFqnIndex INSTANCE = new RbsClassDeclarationFqnIndex();

  public static @NotNull RbsClassDeclarationFqnIndex getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull StubIndexKey<String, RbsClassDeclarationMixin> getKey() {
    return KEY;
  }

  @Override
  @NotNull
  Class<RbsClassDeclarationMixin> getPsiClass() {
    // The element type of the entries this index returns.
    return RbsClassDeclarationMixin.class;
  }
}
