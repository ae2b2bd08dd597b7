/*
 * Flags a single `&` or `|` in a binary expression whose expected type is Boolean, and offers a
 * quick fix that swaps the operator token for `&&` or `||`. The visitor reports the problem on the
 * operator token itself, so `applyFix` later receives that leaf from the problem descriptor and
 * replaces it in place.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.codeStyle.CodeEditUtil;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSBitwiseOperatorUsageInspection extends JSInspection {
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession s) {
    return new JSElementVisitor() {
      public void visitJSBinaryExpression(JSBinaryExpression node) {
        final IElementType sign = node.getOperationSign();

        if (JSTokenTypes.AND.equals(sign) || JSTokenTypes.OR.equals(sign)) {
          JSType type = JSDialectSpecificHandlersFactory.findExpectedType(node);

          // Only an expected type whose text is exactly "Boolean" counts; an unknown type (null)
          // or any other type is left alone.
          if (type != null && "Boolean".equals(type.getTypeText())) {
            ASTNode astNode = node.getNode();
            // Reporting on the operator leaf gives `applyFix` a `LeafElement` to replace. Without
            // an AST node, the whole expression is reported, the leaf check in `applyFix` fails
            // and the fix does nothing.
            PsiElement problemNode = astNode != null ? astNode.findChildByType(sign).getPsi():node;
            holder.registerProblem(problemNode,
                JSBundle.message("js.bitwise.operator.usage.popup"),
                new LocalQuickFix[]{new ReplaceBitwiseOperatorQuickFix(sign)});
          }
        }
      }
    };
  }

  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.bitwise.operator.usage.name");
  }

  static class ReplaceBitwiseOperatorQuickFix implements LocalQuickFix {
    private IElementType myNewOperator;
    private String myNewOperatorText;

    public ReplaceBitwiseOperatorQuickFix(IElementType originalOperator) {
      // Maps `AND` to `ANDAND` and `OR` to `OROR`. Any other token leaves null and is rejected
      // below, so a built fix always holds a valid pair.
      myNewOperator = JSTokenTypes.AND.equals(originalOperator) ? JSTokenTypes.ANDAND :
                   (JSTokenTypes.OR.equals(originalOperator) ? JSTokenTypes.OROR : null);

      if (myNewOperator == null) {
        throw new IllegalArgumentException("Replace bitwise operator must be & or |");
      }

      // The text is kept both for the fix name and for building the new leaf, so it must match
      // `myNewOperator`.
      myNewOperatorText = JSTokenTypes.ANDAND.equals(myNewOperator) ? "&&":"||";
    }

    @NotNull
    public String getName() {
      return JSBundle.message("js.bitwise.operator.usage.quickfix", myNewOperatorText);
    }

    @NotNull
    public String getFamilyName() {
      return getName();
    }

    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      ASTNode element = descriptor.getPsiElement().getNode();
      if (element instanceof LeafElement) {
        LeafElement oldLeaf = (LeafElement)element;
        LeafElement newLeaf = ASTFactory.leaf(myNewOperator, myNewOperatorText);
        // Marks the new leaf as generated, so code-style handling treats it as inserted code.
        CodeEditUtil.setNodeGenerated(newLeaf, true);
        // Replacing through the parent swaps only the operator token; both operand subtrees stay
        // untouched.
        oldLeaf.getTreeParent().replaceChild(oldLeaf, newLeaf);
      }
    }
  }
}
