// Stand-in for the host: the stub index of inter-type nested types by target class name; nothing is indexed here.
package com.intellij.lang.aspectj.index.stub;

import com.intellij.lang.aspectj.psi.PsiInterTypeDeclaration;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public final class AspectJInterTypeClassIndex {
  public static final com.intellij.psi.stubs.StubIndexKey<String, com.intellij.lang.aspectj.psi.PsiInterTypeClass> KEY =
    com.intellij.psi.stubs.StubIndexKey.createIndexKey("aj.class.reference");
  private static final AspectJInterTypeClassIndex ourInstance = new AspectJInterTypeClassIndex();

  public static @NotNull AspectJInterTypeClassIndex getInstance() {
    return ourInstance;
  }

  public @NotNull Collection<PsiInterTypeDeclaration> get(@NotNull String className, @NotNull Project project, @NotNull GlobalSearchScope scope) {
    return List.of();
  }
}
