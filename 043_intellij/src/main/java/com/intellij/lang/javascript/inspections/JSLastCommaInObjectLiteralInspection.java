/*
 * Reports a trailing comma before the closing brace of an object literal, with a fix that deletes
 * it. Unlike the array inspection, it makes no exception for variables or negation. It always uses
 * the configured level, which is ERROR by default.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.validation.fixes.RemoveASTNodeFix;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

import org.jetbrains.annotations.NotNull;

public class JSLastCommaInObjectLiteralInspection extends JSInspection {

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.last.comma.in.object.literal.inspection.name");
  }

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override public void visitJSObjectLiteralExpression(final JSObjectLiteralExpression node) {
        PsiElement child = findErrorNode(node);
        if (child != null) {
          holder.registerProblem(
            child,
            JSBundle.message("javascript.validation.message.unneeded.comma"),
            ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
            new RemoveASTNodeFix("javascript.validation.message.remove.unneeded.comma.fix", child.getNode())
          );
        }
      }
    };
  }

  /**
   * Returns the comma before the last child, skipping whitespace and comments, or null. Example:
   * {a: 1, // note} gives the comma; {a: 1} ends in a property and {} ends in the opening brace,
   * so both give null.
   */
  public static PsiElement findErrorNode(JSObjectLiteralExpression node) {
    PsiElement child = node.getLastChild();
    child = child != null ? child.getPrevSibling() : null;
    while(child instanceof PsiWhiteSpace || child instanceof PsiComment) child = child.getPrevSibling();
    if (child != null) {
      ASTNode childNode = child.getNode();
      if (childNode != null) {
        if (childNode.getElementType() == JSTokenTypes.COMMA) return child;
      }
    }

    return null;
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.ERROR;
  }
}
