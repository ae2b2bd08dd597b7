/*
 * PSI statement for a TypeScript `export = ...` assignment, built only from a parse-tree node. The
 * exported expression and the exported reference are both read from the statement's direct
 * children. The initializer-reference and exported-value queries both reduce to the source text of
 * that reference. Non-JS visitors are handed to visitElement directly rather than to the
 * superclass.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.impl.JSStatementImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class TypeScriptExportAssignmentImpl extends JSStatementImpl implements TypeScriptExportAssignment {

  public TypeScriptExportAssignmentImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptExportAssignment(this);
    }
    else {
      // Unlike the signature classes, a non-JS visitor gets the plain element visit here, not the
      // superclass's accept.
      visitor.visitElement(this);
    }
  }

  /**
   * Only direct children of reference-expression type are checked, and the first match wins; an
   * export of a call or literal has none, so the result is null.
   */
  public JSReferenceExpression getReferenceExpression() {
    final ASTNode referenceExpressionNode = getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    return referenceExpressionNode != null ? (JSReferenceExpression)referenceExpressionNode.getPsi() : null;
  }

  /** The exported expression: the first expression child. */
  @Override
  public JSExpression getExpression() {
    return PsiTreeUtil.getChildOfType(this, JSExpression.class);
  }

  /** The text of the exported reference, or null when the export is no reference. */
  @Override
  public String getInitializerReference() {
    // The text is taken verbatim, so `export = Foo.Bar;` yields "Foo.Bar", qualifier included.
    final JSReferenceExpression reference = getReferenceExpression();
    return reference != null ? reference.getText() : null;
  }

  /**
   * Same value as the initializer reference.
   */
  @Override
  public String getExportedValue() {
    return getInitializerReference();
  }

  /**
   * The exported expression stands in as the element to use from stub-safe callers.
   */
  @Override
  public JSElement getStubSafeElement() {
    return getExpression();
  }
}
