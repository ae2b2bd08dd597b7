// Stand-in for the host: creates elements from file templates.
package com.intellij.ide.fileTemplates;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Properties;

public final class FileTemplateUtil {
  private FileTemplateUtil() {
  }

  /** No template engine here: creates nothing. */
  public static @Nullable PsiElement createFromTemplate(@NotNull FileTemplate template, @Nullable String fileName,
                                                        @Nullable Properties props, @NotNull PsiDirectory directory) throws Exception {
    return null;
  }
}
