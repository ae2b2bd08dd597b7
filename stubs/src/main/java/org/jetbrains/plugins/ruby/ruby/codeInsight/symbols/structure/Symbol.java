// Stand-in for the host: the Ruby plug-in's symbol of a declaration.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure;

import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.Type;

public interface Symbol {
  @NotNull FQN getFQNWithNesting();

  /** The symbol's own name: the last component of its qualified name. */
  default @NotNull String getName() {
    String path = getFQNWithNesting().getFullPath();
    return path.substring(path.lastIndexOf("::") + (path.contains("::") ? 2 : 0));
  }

  default @Nullable Type getType() {
    return null;
  }

  default @Nullable PsiElement getPsiElement() {
    return null;
  }

  default @NotNull Project getProject() {
    return ProjectManager.getInstance().getDefaultProject();
  }

  /** The symbol of this class's singleton class; the symbol itself here. */
  default @NotNull Symbol getSingletonClassSymbol() {
    return this;
  }

  /** Which symbols a lookup keeps. */
  interface Filter {
    Filter ACCEPT_ALL = new Filter() { };
  }

  /** Every element that declares the symbol, as seen from the invocation point (none here). */
  default @NotNull java.util.List<com.intellij.psi.PsiElement> getAllDeclarations(@Nullable com.intellij.psi.PsiElement invocationPoint) {
    return java.util.List.of();
  }
}
