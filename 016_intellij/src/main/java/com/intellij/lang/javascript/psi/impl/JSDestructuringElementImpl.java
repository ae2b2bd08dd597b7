/*
 * Gives the PSI element for a destructuring element, built from either an AST node or a stub. Its
 * target is the first child that is a destructuring container, a variable or a reference
 * expression. Its initializer is looked up by JSPsiImplUtils, and visitors are routed to
 * visitJSDestructuringAssignment.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringElementStubImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class JSDestructuringElementImpl extends JSStubElementImpl<JSDestructuringElementStubImpl> implements JSDestructuringElement, StubBasedPsiElement<JSDestructuringElementStubImpl> {
  public JSDestructuringElementImpl(ASTNode node) {
    super(node);
  }

  public JSDestructuringElementImpl(JSDestructuringElementStubImpl stub) {
    super(stub, JSStubElementTypes.DESTRUCTURING_ELEMENT);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get the destructuring callback; others fall back to visitElement.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSDestructuringAssignment(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public JSElement getTarget() {
    // Returns null when no child matches the target types.
    ASTNode target = getDestructuringAssignmentTarget(getNode());

    return target != null ? (JSElement)target.getPsi() : null;
  }

  /**
   * Returns the first child whose type is in DESTRUCTURING_ASSIGNMENT_TARGET_TYPES, or null if
   * none.
   */
  public static ASTNode getDestructuringAssignmentTarget(@NotNull final ASTNode destructuringAssignment) {
    return destructuringAssignment.findChildByType(DESTRUCTURING_ASSIGNMENT_TARGET_TYPES);
  }

  @Override
  public JSExpression getInitializer() {
    return JSPsiImplUtils.getInitializer(getNode());
  }

  @Override
  public JSExpression replace(JSExpression newElement) {
    return JSChangeUtil.replaceExpression(this, newElement);
  }

  /**
   * Union of three type sets: destructuring patterns, variables and plain references.
   */
  private static final TokenSet DESTRUCTURING_ASSIGNMENT_TARGET_TYPES =
    TokenSet
      .orSet(JSElementTypes.DESTRUCTURING_CONTAINERS, JSExtendedLanguagesTokenSetProvider.VARIABLES,
             TokenSet.create(JSElementTypes.REFERENCE_EXPRESSION));
}
