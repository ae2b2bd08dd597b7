package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.NotNull;

/**
 * Reports a string literal holding a library URL (an http or https address of a .js file) that no
 * reference resolves, with a fix that downloads the library.
 */
public class JSUnresolvedLibraryURLInspection extends JSInspection {
  @Override
  protected @NotNull PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSLiteralExpression(@NotNull JSLiteralExpression node) {
        if (!node.isQuotedLiteral()) return;
        String location = StringUtil.unquoteString(node.getText());
        if (!JSLibraryUtil.containsLibURL(location)) return;
        for (PsiReference reference : node.getReferences()) {
          if (reference.resolve() != null) return;
        }
        holder.registerProblem(node, JavaScriptBundle.message("js.unresolved.library.url", location), new DownloadLibraryQuickFix());
      }
    };
  }
}
