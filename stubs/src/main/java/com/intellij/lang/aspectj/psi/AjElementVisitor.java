// Stand-in for the host: the visitor of AspectJ PSI elements.
package com.intellij.lang.aspectj.psi;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public class AjElementVisitor extends PsiElementVisitor {
  public void visitInterTypeReference(@NotNull PsiInterTypeReference reference) {
    visitElement(reference);
  }

  public void visitInterTypeTypeAnnotation(@NotNull PsiInterTypeTypeAnnotation annotation) {
    visitElement(annotation);
  }
}
