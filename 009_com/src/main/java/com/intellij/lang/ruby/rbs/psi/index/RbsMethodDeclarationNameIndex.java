package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.StubIndexKey;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Declarations of methods (method members, and the attributes and aliases that define methods) by container, declaration type and name.
 */
public final class RbsMethodDeclarationNameIndex extends RbsStubIndex<RbsStubBasedPsiElement> {
  private static final StubIndexKey<String, RbsStubBasedPsiElement> KEY = StubIndexKey.createIndexKey("rbs.method.declaration.name");
  private static final RbsMethodDeclarationNameIndex INSTANCE = new RbsMethodDeclarationNameIndex();

  public static @NotNull RbsMethodDeclarationNameIndex getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull StubIndexKey<String, RbsStubBasedPsiElement> getKey() {
    return KEY;
  }

  @Override
  @NotNull
  Class<RbsStubBasedPsiElement> getPsiClass() {
    return RbsStubBasedPsiElement.class;
  }

  /**
   * The key of a member: the normalized container name, then {@code #} for an instance member or
   * {@code .} for a singleton member, then the member name, e.g. {@code Foo::Bar#baz}.
   */
  public static @NotNull String getKey(@NotNull RbsDeclarationType declarationType, @NotNull Fqn containerFqn, @NotNull String name) {
    return containerFqn.join(true) + (declarationType == RbsDeclarationType.SINGLETON_DECLARATION ? "." : "#") + name;
  }

  /**
   * The declarations of the method under any of the given declaration types.
   */
  public @NotNull Collection<RbsStubBasedPsiElement> getElements(@NotNull Project project,
                                                                 @NotNull SearchScope searchScope,
                                                                 @NotNull Set<RbsDeclarationType> declarationTypes,
                                                                 @NotNull Fqn containerFqn,
                                                                 @NotNull String name) {
    if (containerFqn == Fqn.INVALID) return Collections.emptyList();
    Set<RbsStubBasedPsiElement> result = new LinkedHashSet<>();
    for (RbsDeclarationType declarationType : declarationTypes) {
      result.addAll(getElements(project, searchScope, getKey(declarationType, containerFqn, name)));
    }
    return result;
  }
}
