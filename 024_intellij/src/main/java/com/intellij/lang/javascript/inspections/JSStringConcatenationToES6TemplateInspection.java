/*
 * The visitor looks at each binary expression and goes no further unless it is a plus whose parent
 * is not also a plus. It then builds a fix for that node and registers the problem only when the
 * fix reports itself available. The fix passes both its availability check and its rewrite to a
 * new conversion intention, with no editor.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.intentions.JSStringConcatenationToES6TemplateIntention;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Reports a whole string concatenation ("a" + b) that can be written as a template string, with
 * a fix that rewrites it through the conversion intention.
 */
public class JSStringConcatenationToES6TemplateInspection extends JSInspection {
  @Override
  protected @NotNull PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSBinaryExpression(@NotNull JSBinaryExpression node) {
        // Skips any operator but plus, and any plus nested inside another. For example, "a" + b +
        // c parses as ("a" + b) + c: the inner node's parent is a plus and is skipped, so the
        // chain is reported once, at its outer node.
        if (node.getOperationSign() != JSTokenTypes.PLUS ||
            node.getParent() instanceof JSBinaryExpression && ((JSBinaryExpression)node.getParent()).getOperationSign() == JSTokenTypes.PLUS) return;
        ReplaceWithTemplateFix fix = new ReplaceWithTemplateFix(node);
        // The intention's own availability test decides what is reported, so a plus the intention
        // cannot convert raises no problem.
        if (fix.isAvailable(holder.getProject(), node.getContainingFile(), node, node)) {
          holder.registerProblem(node, JSBundle.message("js.replace.string.concatenation.with.es6.template.name"), fix);
        }
      }
    };
  }

  /**
   * Rewrites the concatenation around the element (or the lone string literal) as a template
   * string, as the conversion intention does at that element.
   */
  public static class ReplaceWithTemplateFix extends LocalQuickFixOnPsiElement {
    public ReplaceWithTemplateFix(@NotNull PsiElement element) {
      super(element);
    }

    @Override
    public @NotNull String getText() {
      return JSBundle.message("js.replace.string.concatenation.with.es6.template");
    }

    @Override
    public @NotNull String getFamilyName() {
      // The family name equals the display text, so fixes of this kind group under one label.
      return getText();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // The editor is null and only startElement is passed, so the fix works from that single
      // element; endElement is not consulted.
      return new JSStringConcatenationToES6TemplateIntention().isAvailable(project, null, startElement);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // A fresh intention is created for each call, so nothing is shared between availability and
      // invocation.
      new JSStringConcatenationToES6TemplateIntention().invoke(project, null, startElement);
    }
  }
}
