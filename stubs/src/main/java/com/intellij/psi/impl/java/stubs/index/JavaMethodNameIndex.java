// Stand-in for the host: the index of Java methods by name; nothing is indexed here.
package com.intellij.psi.impl.java.stubs.index;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public class JavaMethodNameIndex {
  private static final JavaMethodNameIndex ourInstance = new JavaMethodNameIndex();

  public static @NotNull JavaMethodNameIndex getInstance() {
    return ourInstance;
  }

  public @NotNull Collection<PsiMethod> get(@NotNull String name, @NotNull Project project, @NotNull GlobalSearchScope scope) {
    return List.of();
  }
}
