/*
 * Reports a trailing comma before the closing bracket of an array literal and offers a fix that
 * deletes it. The public static findErrorNode locates the comma, and the visitor only decides
 * whether to report it and how. Outside ECMAScript 4 dialects the problem is shown as an error
 * whatever level is configured; inside them it follows the inspection's level, WARNING by default.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.validation.fixes.RemoveASTNodeFix;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

import org.jetbrains.annotations.NotNull;

public class JSLastCommaInArrayLiteralInspection extends JSInspection {

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.last.comma.in.array.literal.inspection.name");
  }

  @Override
  protected JSElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSArrayLiteralExpression(JSArrayLiteralExpression node) {
        PsiElement child = findErrorNode(node);
        if (child != null) {
          // The file's language decides both the negation exemption below and the highlight type.
          boolean isEcma = node.getContainingFile().getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4);
          boolean registerProblem = true;

          // outside ECMAScript 4, a negated array literal is not reported
          if (!isEcma && node.getParent() instanceof JSPrefixExpression &&
             ((JSPrefixExpression)node.getParent()).getOperationSign() == JSTokenTypes.MINUS) {
            registerProblem = false;
          }

          if (registerProblem) {
            holder.registerProblem(
                   child,
                   JSBundle.message("javascript.validation.message.unneeded.comma"),
                   isEcma ? ProblemHighlightType.GENERIC_ERROR_OR_WARNING : ProblemHighlightType.ERROR,
                   new RemoveASTNodeFix("javascript.validation.message.remove.unneeded.comma.fix", child.getNode())
            );
          }
        }
      }
    };
  }

  public static PsiElement findErrorNode(final JSArrayLiteralExpression node) {
    final PsiElement parent = node.getParent();
    if (parent instanceof JSVariable &&
        parent.getFirstChild() == node) {
      return null;
    }
    else {
      // The last child is taken as the closing bracket, and the search starts just before it; a
      // literal with no children yields null.
      PsiElement child = node.getLastChild();
      child = child != null ? child.getPrevSibling() : null;
      while(child instanceof PsiWhiteSpace || child instanceof PsiComment) child = child.getPrevSibling();
      if (child != null) {
        ASTNode childNode = child.getNode();
        if (childNode != null) {
          // Only a token whose element type is COMMA counts; any other token before the bracket
          // means there is no trailing comma.
          if (childNode.getElementType() == JSTokenTypes.COMMA) return child;
        }
      }
    }
    return null;
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WARNING;
  }
}
