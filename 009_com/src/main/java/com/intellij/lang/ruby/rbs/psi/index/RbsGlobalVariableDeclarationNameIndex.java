/*
 * A single shared stub index whose string keys map to global variable declarations. The base class
 * does the lookup, using the key and the element class given here.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.mixin.RbsGlobalDeclarationMixin;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Global variable declarations by name.
 */
public final class RbsGlobalVariableDeclarationNameIndex extends RbsStubIndex<RbsGlobalDeclarationMixin> {
  /**
   * The id string is what tells this index apart from the others, so it must be unique.
   */
  private static final StubIndexKey<String, RbsGlobalDeclarationMixin> KEY = StubIndexKey.createIndexKey("rbs.global.variable.declaration.name");
  private static final RbsGlobalVariableDeclarationNameIndex INSTANCE = new RbsGlobalVariableDeclarationNameIndex();

  public static @NotNull RbsGlobalVariableDeclarationNameIndex getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull StubIndexKey<String, RbsGlobalDeclarationMixin> getKey() {
    return KEY;
  }

  @Override
  @NotNull
  Class<RbsGlobalDeclarationMixin> getPsiClass() {
    // The element type of the entries this index returns.
    return RbsGlobalDeclarationMixin.class;
  }
}
