// Stand-in for the host: the Ruby plug-in's "create file" fix, which asks for confirmation and writes a new file from a template.
package org.jetbrains.plugins.ruby.rails.actions;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public final class CreateNamedFileFix {
  private CreateNamedFileFix() {
  }

  /** The stand-in host shows no dialog and creates nothing. */
  public static @Nullable PsiFile createFile(Project project, String name, @Nullable Object fileType, String extension,
                                             @Nullable PsiDirectory directory, @Nullable Object module, String prompt,
                                             String title, String text) {
    return null;
  }
}
