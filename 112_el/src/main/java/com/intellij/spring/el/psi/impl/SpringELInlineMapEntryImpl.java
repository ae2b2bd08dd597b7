/*
 * PSI node for one key-value entry of an inline map, with key and value taken by position from its
 * direct Spring EL expression children: the first is the key, the second the value. An entry with
 * one child yields that child as key and a null value; with none, both are null; children past the
 * second are ignored.
 */
package com.intellij.spring.el.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.spring.el.psi.SpringELExpression;
import com.intellij.spring.el.psi.SpringELGeneratedVisitor;
import com.intellij.spring.el.psi.SpringELInlineMapEntry;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringELInlineMapEntryImpl extends SpringELExpressionImpl implements SpringELInlineMapEntry {
  public SpringELInlineMapEntryImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull SpringELGeneratedVisitor visitor) {
    visitor.visitELInlineMapEntry(this);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    // Generated Spring EL visitors get the specific visitELInlineMapEntry callback; any other
    // visitor falls back to the generic dispatch.
    if (visitor instanceof SpringELGeneratedVisitor) accept((SpringELGeneratedVisitor)visitor);
    else super.accept(visitor);
  }

  @Nullable
  public SpringELExpression getKeyExpression() {
    final List<SpringELExpression> children = PsiTreeUtil.getChildrenOfTypeAsList(this, SpringELExpression.class);
    return children.size() < 1 ? null : children.get(0);
  }

  @Nullable
  public SpringELExpression getValueExpression() {
    final List<SpringELExpression> children = PsiTreeUtil.getChildrenOfTypeAsList(this, SpringELExpression.class);
    return children.size() < 2 ? null : children.get(1);
  }

}
