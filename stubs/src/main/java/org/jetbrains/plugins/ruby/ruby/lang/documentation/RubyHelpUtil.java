// Stand-in for the host: helpers of Ruby quick documentation.
package org.jetbrains.plugins.ruby.ruby.lang.documentation;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RubyHelpUtil {
  private RubyHelpUtil() {
  }

  /** The qualified name as documentation text linking to its declaration; plain text here (no links). */
  public static @NotNull String linkinize(@NotNull Project project, @NotNull String qualifiedName, @Nullable PsiElement context) {
    return qualifiedName;
  }
}
