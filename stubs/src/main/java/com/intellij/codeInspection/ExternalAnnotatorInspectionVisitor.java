// Stand-in for the host: the visitor that runs an external annotator in an inspection and reports its annotations as problems; it reports none here.
package com.intellij.codeInspection;

import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public class ExternalAnnotatorInspectionVisitor extends PsiElementVisitor {
  public ExternalAnnotatorInspectionVisitor(@NotNull ProblemsHolder holder, @NotNull ExternalAnnotator<?, ?> annotator, boolean onTheFly) {
  }
}
