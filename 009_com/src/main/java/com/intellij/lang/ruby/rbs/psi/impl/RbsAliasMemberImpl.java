/*
 * A PSI element for an alias member that can be built from a stub or from an AST node. Its accept
 * sends visitors of the generated type to visitAliasMember and any other visitor to the
 * superclass. getMethodNameList gathers its method-name children.
 */
package com.intellij.lang.ruby.rbs.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.psi.RbsAliasMember;
import com.intellij.lang.ruby.rbs.psi.RbsMethodName;
import com.intellij.lang.ruby.rbs.psi.RbsPsiVisitorGenerated;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsAliasDeclarationMixin;
import com.intellij.lang.ruby.rbs.psi.stub.RbsAliasDeclarationStub;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RbsAliasMemberImpl extends RbsAliasDeclarationMixin implements RbsAliasMember {
  public RbsAliasMemberImpl(@NotNull RbsAliasDeclarationStub stub, @NotNull RbsStubElementType<RbsAliasDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  public RbsAliasMemberImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull RbsPsiVisitorGenerated visitor) {
    visitor.visitAliasMember(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // A plain PsiElementVisitor knows nothing of visitAliasMember, so it gets the inherited
    // handling instead.
    if (visitor instanceof RbsPsiVisitorGenerated) {
      accept((RbsPsiVisitorGenerated)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public @NotNull List<RbsMethodName> getMethodNameList() {
    // Direct children only, in tree order; an empty list when there are none.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, RbsMethodName.class);
  }
}
