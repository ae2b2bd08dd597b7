/*
 * Flags equality and inequality comparisons where one side is a reference spelled NaN, and offers
 * to rewrite them as an isNaN call. The visitor and the quick fix both use
 * findExpressionComparedToNaN to find the operand being tested. The fix's myAddNot flag carries
 * the negation from inspection time to apply time.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSComparisonWithNaNInspection extends JSInspection {
  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.comparison.with.nan.inspection.name");
  }

  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSBinaryExpression(JSBinaryExpression node) {
        IElementType sign = node.getOperationSign();
        // Only ===, ==, !== and != are checked. Relational operators such as < are left alone.
        if (sign == JSTokenTypes.EQEQEQ || sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NEQEQ || sign == JSTokenTypes.NE) {

          JSExpression exprComparedToNaN = findExpressionComparedToNaN(node);
          if (exprComparedToNaN != null) {
            // The inequality forms need a negated isNaN, and this flag also picks the message
            // variant.
            boolean addNot = sign == JSTokenTypes.NE || sign == JSTokenTypes.NEQEQ;

            holder.registerProblem(node,
                                   JSBundle.message(addNot ? "js.comparison.with.nan.inspection.problem2" :
                                        "js.comparison.with.nan.inspection.problem"),
                                   new JSReplaceWithIsNaNCallQuickFix(addNot));
          }
        }
      }
    };
  }

  /**
   * Returns the operand opposite a NaN reference, or null when neither side is one. The left side
   * is tested first, so for NaN == NaN the right operand is returned.
   */
  private static JSExpression findExpressionComparedToNaN(JSBinaryExpression node) {
    JSExpression lOperand = node.getLOperand();
    JSExpression rOperand = node.getROperand();

    JSExpression exprComparedToNaN = null;
    // The match is on source text, so only a plain reference written exactly NaN counts.
    if (lOperand instanceof JSReferenceExpression && "NaN".equals(lOperand.getText())) {
      exprComparedToNaN = rOperand;
    } else if (rOperand instanceof JSReferenceExpression && "NaN".equals(rOperand.getText())) {
      exprComparedToNaN = lOperand;
    }
    return exprComparedToNaN;
  }

  static class JSReplaceWithIsNaNCallQuickFix implements LocalQuickFix {
    private final boolean myAddNot;

    public JSReplaceWithIsNaNCallQuickFix(boolean addNot) {
      myAddNot = addNot;
    }

    @Override
    @NotNull
    public String getName() {
      return JSBundle.message("js.comparison.with.nan.inspection.quickfix", myAddNot ? "!" : "");
    }

    @NotNull
    public String getFamilyName() {
      return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      JSBinaryExpression node = (JSBinaryExpression)descriptor.getPsiElement();

      // The operand is found again from the node at apply time rather than being stored in the
      // fix.
      JSExpression expression = findExpressionComparedToNaN(node);
      
      PsiFile file = node.getContainingFile();
      if (!FileModificationService.getInstance().prepareFileForWrite(file)) return;
      
      final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
      if (document != null) {
        // Replaces the whole comparison text, so a !== NaN becomes !isNaN(a) and NaN == b becomes
        // isNaN(b).
        document.replaceString(node.getTextRange().getStartOffset(), node.getTextRange().getEndOffset(),
                               (myAddNot ? "!" : "") + "isNaN(" + expression.getText() + ")");
        // Commits so the PSI tree reflects the edited text before anything else reads it.
        PsiDocumentManager.getInstance(project).commitDocument(document);
      }
    }
  }
}
