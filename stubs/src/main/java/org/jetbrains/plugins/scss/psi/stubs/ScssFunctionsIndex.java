// Stand-in for the host: the stub index of Sass function declarations by name; nothing is indexed here.
package org.jetbrains.plugins.scss.psi.stubs;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public final class ScssFunctionsIndex {
  private ScssFunctionsIndex() {
  }

  public static boolean process(@NotNull String name, @NotNull Project project, @NotNull GlobalSearchScope scope,
                                @NotNull Processor<? super PsiElement> processor) {
    return true;
  }
}
