/*
 * Implements the PSI element for an ECMAScript 6 trait whose name is its first
 * reference-expression child. getQualifiedName reads from the stub when one is present and
 * otherwise derives the name from the AST. setName rewrites that reference while keeping its
 * existing qualifier.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTrait;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.JSTraitStub;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTraitImpl extends JSStubElementImpl<JSTraitStub> implements JSTrait {

  public JSTraitImpl(ASTNode node) {
    super(node);
  }

  public JSTraitImpl(JSTraitStub stub) {
    super(stub, JSElementTypes.TRAIT);
  }

  @Override
  @NonNls
  public String getQualifiedName() {
    // Using the stub when present avoids loading the AST just to read the name.
    JSTraitStub traitStub = getStub();
    if (traitStub != null) {
      return traitStub.getQualifiedName();
    }
    return JSPsiImplUtils.getQName(this);
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    // The first REFERENCE_EXPRESSION child is taken as the name, and the result is null when there
    // is none.
    return getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
  }

  @Override
  public PsiElement getNameIdentifier() {
    ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    // Only the last segment of the new name is used. For example, a trait named a.b.Old given
    // "x.y.New" becomes a.b.New, because the qualifier "a.b" comes from the existing reference.
    newName = newName.substring(newName.lastIndexOf('.') + 1);

    final String oldname = getName();
    if (newName.equals(oldname)) {
      return this;
    }

    ASTNode child = findNameIdentifier();
    if (child != null) {
      String qName = newName;
      if (child.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
        JSExpression qualifier = ((JSReferenceExpression)child.getPsi()).getQualifier();

        if (qualifier != null) {
          qName = qualifier.getText() + "." + newName;
        }
      }
      // The reference node is replaced by a fresh expression parsed from the text. If no name node
      // exists, nothing is changed, but this element is still returned.
      getNode().replaceChild(child, JSChangeUtil.createExpressionFromText(getProject(), qName));
    }
    return this;
  }
}
