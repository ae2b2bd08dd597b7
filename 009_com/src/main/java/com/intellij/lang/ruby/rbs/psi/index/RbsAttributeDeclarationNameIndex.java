package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsAttributeDeclarationMixin;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.StubIndexKey;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Attribute members by container, declaration type and name.
 */
public final class RbsAttributeDeclarationNameIndex extends RbsStubIndex<RbsAttributeDeclarationMixin> {
  private static final StubIndexKey<String, RbsAttributeDeclarationMixin> KEY = StubIndexKey.createIndexKey("rbs.attribute.declaration.name");
  private static final RbsAttributeDeclarationNameIndex INSTANCE = new RbsAttributeDeclarationNameIndex();

  public static @NotNull RbsAttributeDeclarationNameIndex getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull StubIndexKey<String, RbsAttributeDeclarationMixin> getKey() {
    return KEY;
  }

  @Override
  @NotNull
  Class<RbsAttributeDeclarationMixin> getPsiClass() {
    return RbsAttributeDeclarationMixin.class;
  }

  /**
   * The key of a member: the normalized container name, then {@code #} for an instance member or
   * {@code .} for a singleton member, then the member name, e.g. {@code Foo::Bar#baz}.
   */
  public static @NotNull String getKey(@NotNull RbsDeclarationType declarationType, @NotNull Fqn containerFqn, @NotNull String name) {
    return containerFqn.join(true) + (declarationType == RbsDeclarationType.SINGLETON_DECLARATION ? "." : "#") + name;
  }

  public @NotNull Collection<RbsAttributeDeclarationMixin> getElements(@NotNull Project project,
                                             @NotNull SearchScope searchScope,
                                             @NotNull RbsDeclarationType declarationType,
                                             @NotNull Fqn containerFqn,
                                             @NotNull String name) {
    // An invalid container is never indexed.
    if (containerFqn == Fqn.INVALID) return Collections.emptyList();
    return getElements(project, searchScope, getKey(declarationType, containerFqn, name));
  }
}
