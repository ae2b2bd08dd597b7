// Stand-in for the host: the Thymeleaf plug-in's template-name reference (only its directory helper is called).
package com.intellij.thymeleaf.lang.psi.impl;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public class ThymeleafTemplateNameReferenceImpl {
  /** The directory that template names of the file are relative to: the directory of the template file. */
  public static @Nullable PsiDirectory getContextDirectory(@Nullable PsiFile file) {
    if (file == null) return null;
    PsiFile original = file.getOriginalFile();
    return original == null ? null : original.getContainingDirectory();
  }
}
