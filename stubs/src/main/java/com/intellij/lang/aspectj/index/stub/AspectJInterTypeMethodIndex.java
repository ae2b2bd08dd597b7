// Stand-in for the host: the stub index of inter-type methods by target class name; nothing is indexed here.
package com.intellij.lang.aspectj.index.stub;

import com.intellij.lang.aspectj.psi.PsiInterTypeMethod;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public final class AspectJInterTypeMethodIndex {
  private static final AspectJInterTypeMethodIndex ourInstance = new AspectJInterTypeMethodIndex();

  public static @NotNull AspectJInterTypeMethodIndex getInstance() {
    return ourInstance;
  }

  public @NotNull Collection<PsiInterTypeMethod> get(@NotNull String className, @NotNull Project project, @NotNull GlobalSearchScope scope) {
    return List.of();
  }
}
