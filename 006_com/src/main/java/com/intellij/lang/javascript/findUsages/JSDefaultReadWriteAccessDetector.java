package com.intellij.lang.javascript.findUsages;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes of plain JavaScript: the target of a plain assignment is written, the target of
 * a compound assignment or of ++ and -- is read and written, anything else is read.
 */
public class JSDefaultReadWriteAccessDetector extends JSDialectSpecificReadWriteAccessDetector {
  public static final JSDefaultReadWriteAccessDetector INSTANCE = new JSDefaultReadWriteAccessDetector();

  @NotNull
  @Override
  public Access getExpressionAccess(@NotNull PsiElement expression) {
    PsiElement parent = expression.getParent();
    if (parent instanceof JSDefinitionExpression && parent.getParent() instanceof JSAssignmentExpression) {
      IElementType sign = ((JSAssignmentExpression)parent.getParent()).getOperationSign();
      return sign == JSTokenTypes.EQ ? Access.Write : Access.ReadWrite;
    }
    IElementType sign = parent instanceof JSPrefixExpression ? ((JSPrefixExpression)parent).getOperationSign() :
                        parent instanceof JSPostfixExpression ? ((JSPostfixExpression)parent).getOperationSign() : null;
    if (sign == JSTokenTypes.PLUSPLUS || sign == JSTokenTypes.MINUSMINUS) return Access.ReadWrite;
    return Access.Read;
  }
}
