// Stand-in for the host: the Ruby plug-in's base of inspection visitors.
package org.jetbrains.plugins.ruby.ruby.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RDoBlockCall;

public class RubyInspectionVisitor extends PsiElementVisitor {
  protected final ProblemsHolder myHolder;

  public RubyInspectionVisitor(@NotNull ProblemsHolder holder) {
    myHolder = holder;
  }

  public void visitRDoBlockCall(RDoBlockCall call) {
  }

  protected void registerProblem(@NotNull PsiElement element, @NotNull String message) {
    myHolder.registerProblem(element, message);
  }
}
