// Stand-in for the host: the stub index of Sass variable declarations by name; nothing is indexed here.
package org.jetbrains.plugins.scss.psi.stubs;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public final class ScssVariablesIndex {
  private ScssVariablesIndex() {
  }

  public static boolean process(@NotNull String name, @NotNull Project project, @NotNull GlobalSearchScope scope,
                                @NotNull Processor<? super PsiElement> processor) {
    return true;
  }
}
