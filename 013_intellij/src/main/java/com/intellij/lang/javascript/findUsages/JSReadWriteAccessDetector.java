/*
 * Decides the access from the expression and its parent alone. A definition expression, either the
 * expression or its parent, is a write, or read-write when the enclosing assignment uses an
 * operator other than '='. Otherwise a prefix or postfix ++ or -- parent makes it read-write, and
 * anything else is a read.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a JavaScript expression reads what it names, writes it (the target of a plain
 * assignment) or both (a compound assignment, ++ or --).
 */
public class JSReadWriteAccessDetector extends ReadWriteAccessDetector {
  /**
   * Shared instance; the detector keeps no state.
   */
  public static final JSReadWriteAccessDetector ourInstance = new JSReadWriteAccessDetector();

  @NotNull
  @Override
  public Access getExpressionAccess(@NotNull PsiElement expression) {
    PsiElement parent = expression.getParent();
    // The reference may be the definition expression itself, or sit directly inside one as the
    // target of an assignment.
    PsiElement definition = expression instanceof JSDefinitionExpression ? expression
                            : parent instanceof JSDefinitionExpression ? parent : null;
    if (definition != null) {
      PsiElement assignment = definition.getParent();
      // For a += 1 the sign is not EQ, so a is read before it is written.
      if (assignment instanceof JSAssignmentExpression && ((JSAssignmentExpression)assignment).getOperationSign() != JSTokenTypes.EQ) {
        return Access.ReadWrite;
      }
      // This covers a plain '=' and a definition whose parent is no assignment.
      return Access.Write;
    }
    // Only prefix or postfix parents count here; for -a the sign is neither ++ nor --, so the
    // result is Read.
    IElementType sign = parent instanceof JSPrefixExpression ? ((JSPrefixExpression)parent).getOperationSign()
                        : parent instanceof JSPostfixExpression ? ((JSPostfixExpression)parent).getOperationSign() : null;
    if (sign == JSTokenTypes.PLUSPLUS || sign == JSTokenTypes.MINUSMINUS) return Access.ReadWrite;
    return Access.Read;
  }
}
