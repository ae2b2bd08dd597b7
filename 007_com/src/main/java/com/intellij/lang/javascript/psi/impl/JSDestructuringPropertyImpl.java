package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A property of an object pattern, {@code b: c} or {@code ...r} in {@code {a, b: c, ...r}}. */
public class JSDestructuringPropertyImpl extends JSElementImpl implements JSDestructuringProperty {
  public JSDestructuringPropertyImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The name before the ':', else the name of what the property binds (a variable, or a reference in an assignment). */
  @Override
  public String getName() {
    if (findChildByType(JSTokenTypes.COLON) != null) return StringUtil.unquoteString(getFirstChild().getText());
    PsiElement target = findChildByClass(JSElement.class);
    if (target instanceof JSReferenceExpression reference) return reference.getReferenceName();
    return target instanceof PsiNamedElement named ? named.getName() : null;
  }

  @Override
  public boolean isRest() {
    return findChildByType(JSTokenTypes.DOT_DOT_DOT) != null;
  }

  @Override
  public @Nullable JSInitializerOwner getDestructuringElement() {
    return PsiTreeUtil.getChildOfType(this, JSInitializerOwner.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSDestructuringProperty(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
