/*
 * A PSI element for a method member that can be built from a stub or from an AST node. Its accept
 * sends visitors of the generated type to visitMethodMember and any other visitor to the
 * superclass. The getters read its direct children: one optional method name, all method types and
 * one optional RbsMethodTypeMore.
 */
package com.intellij.lang.ruby.rbs.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.psi.RbsMethodMember;
import com.intellij.lang.ruby.rbs.psi.RbsMethodName;
import com.intellij.lang.ruby.rbs.psi.RbsMethodType;
import com.intellij.lang.ruby.rbs.psi.RbsMethodTypeMore;
import com.intellij.lang.ruby.rbs.psi.RbsPsiVisitorGenerated;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsMethodDeclarationMixin;
import com.intellij.lang.ruby.rbs.psi.stub.RbsMethodDeclarationStub;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RbsMethodMemberImpl extends RbsMethodDeclarationMixin implements RbsMethodMember {
  public RbsMethodMemberImpl(@NotNull RbsMethodDeclarationStub stub, @NotNull RbsStubElementType<RbsMethodDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  public RbsMethodMemberImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull RbsPsiVisitorGenerated visitor) {
    visitor.visitMethodMember(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Only the generated visitor type has visitMethodMember; any other visitor gets the inherited
    // accept.
    if (visitor instanceof RbsPsiVisitorGenerated) {
      accept((RbsPsiVisitorGenerated)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public @Nullable RbsMethodName getMethodName() {
    // The first direct child of that type, or null when the name is missing.
    return PsiTreeUtil.getChildOfType(this, RbsMethodName.class);
  }

  @Override
  public @NotNull List<RbsMethodType> getMethodTypeList() {
    // Every direct RbsMethodType child in tree order; an empty list when there are none.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, RbsMethodType.class);
  }

  @Override
  public @Nullable RbsMethodTypeMore getMethodTypeMore() {
    // The first direct child of that type, or null when there is none.
    return PsiTreeUtil.getChildOfType(this, RbsMethodTypeMore.class);
  }
}
