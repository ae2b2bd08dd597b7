/*
 * A single shared stub index that maps a container and a name to class variable declarations.
 * getKey builds the string key, and getElements checks the container and then looks the key up
 * through the base class.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsVariableDeclarationMixin;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.StubIndexKey;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Class variable members by container and name.
 */
public final class RbsClassVariableDeclarationNameIndex extends RbsStubIndex<RbsVariableDeclarationMixin> {
  /**
   * The id string is what tells this index apart from the others, so it must be unique.
   */
  private static final StubIndexKey<String, RbsVariableDeclarationMixin> KEY = StubIndexKey.createIndexKey("rbs.class.variable.declaration.name");
  private static final RbsClassVariableDeclarationNameIndex INSTANCE = new RbsClassVariableDeclarationNameIndex();

  public static @NotNull RbsClassVariableDeclarationNameIndex getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull StubIndexKey<String, RbsVariableDeclarationMixin> getKey() {
    return KEY;
  }

  @Override
  @NotNull
  Class<RbsVariableDeclarationMixin> getPsiClass() {
    return RbsVariableDeclarationMixin.class;
  }

  /**
   * The key of a class variable: the normalized container name, {@code #} and the variable name.
   */
  public static @NotNull String getKey(@NotNull Fqn containerFqn, @NotNull String name) {
    // The separator is always "#", since there is no singleton form. For example, a container that
    // joins to Foo and the name @@count give Foo#@@count.
    return containerFqn.join(true) + "#" + name;
  }

  public @NotNull Collection<RbsVariableDeclarationMixin> getElements(@NotNull Project project,
                                             @NotNull SearchScope searchScope,
                                             @NotNull Fqn containerFqn,
                                             @NotNull String name) {
    // An invalid container is never indexed.
    if (containerFqn == Fqn.INVALID) return Collections.emptyList();
    // Same key format as getKey, so a lookup finds only entries stored under that exact container
    // and name.
    return getElements(project, searchScope, getKey(containerFqn, name));
  }
}
