// Stand-in for the host: an AspectJ source file.
package com.intellij.lang.aspectj.psi;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface PsiAspectJFile extends PsiFile {
  @NotNull List<PsiAspect> getAspects();
}
