// Stand-in for the host: the stub index of LESS variable declarations by name; nothing is indexed here.
package org.jetbrains.plugins.less.psi.stubs;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.less.psi.LESSVariableDeclaration;

public final class LessVariableIndex {
  private LessVariableIndex() {
  }

  public static boolean process(@NotNull String name, @NotNull Project project, @NotNull GlobalSearchScope scope,
                                @NotNull Processor<? super LESSVariableDeclaration> processor) {
    return true;
  }
}
