package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.StubIndexKey;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Declarations of instance variables (variable members and the attributes that define them) by container, declaration type and name.
 */
public final class RbsInstanceVariableDeclarationNameIndex extends RbsStubIndex<RbsStubBasedPsiElement> {
  private static final StubIndexKey<String, RbsStubBasedPsiElement> KEY = StubIndexKey.createIndexKey("rbs.instance.variable.declaration.name");
  private static final RbsInstanceVariableDeclarationNameIndex INSTANCE = new RbsInstanceVariableDeclarationNameIndex();

  public static @NotNull RbsInstanceVariableDeclarationNameIndex getInstance() {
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

  public @NotNull Collection<RbsStubBasedPsiElement> getElements(@NotNull Project project,
                                             @NotNull SearchScope searchScope,
                                             @NotNull RbsDeclarationType declarationType,
                                             @NotNull Fqn containerFqn,
                                             @NotNull String name) {
    // An invalid container is never indexed.
    if (containerFqn == Fqn.INVALID) return Collections.emptyList();
    return getElements(project, searchScope, getKey(declarationType, containerFqn, name));
  }
}
