/*
 * Wraps one class-alias syntax node as a PSI element. Visitors reach it through double dispatch in
 * accept. The list getters read its direct children straight from the tree on each call, so
 * nothing is cached and edits to the tree show up at once.
 */
package com.intellij.lang.ruby.rbs.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.psi.RbsAnnotation;
import com.intellij.lang.ruby.rbs.psi.RbsClassAlias;
import com.intellij.lang.ruby.rbs.psi.RbsClassName;
import com.intellij.lang.ruby.rbs.psi.RbsPsiVisitorGenerated;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsCompositeElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RbsClassAliasImpl extends RbsCompositeElement implements RbsClassAlias {
  public RbsClassAliasImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public void accept(@NotNull RbsPsiVisitorGenerated visitor) {
    visitor.visitClassAlias(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Only the language's generated visitor has a visitClassAlias hook, so any other visitor is
    // handed to the inherited accept.
    if (visitor instanceof RbsPsiVisitorGenerated) {
      accept((RbsPsiVisitorGenerated)visitor);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public List<RbsAnnotation> getAnnotationList() {
    List<RbsAnnotation> value = PsiTreeUtil.getChildrenOfTypeAsList(this, RbsAnnotation.class);
    return value;
  }

  @Override
  @NotNull
  public List<RbsClassName> getClassNameList() {
    List<RbsClassName> value = PsiTreeUtil.getChildrenOfTypeAsList(this, RbsClassName.class);
    return value;
  }

}
