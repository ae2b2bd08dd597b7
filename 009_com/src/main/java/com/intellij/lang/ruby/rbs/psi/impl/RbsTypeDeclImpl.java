/*
 * A PSI element for a type alias declaration that can be built from a stub or from an AST node.
 * Its accept sends visitors of the generated type to visitTypeDecl and any other visitor to the
 * superclass. The getters read direct children: all module type parameters, plus the first type
 * and the first alias name, either of which may be missing.
 */
package com.intellij.lang.ruby.rbs.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.psi.RbsModuleTypeParam;
import com.intellij.lang.ruby.rbs.psi.RbsPsiVisitorGenerated;
import com.intellij.lang.ruby.rbs.psi.RbsType;
import com.intellij.lang.ruby.rbs.psi.RbsTypeAliasName;
import com.intellij.lang.ruby.rbs.psi.RbsTypeDecl;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsTypeDeclarationMixin;
import com.intellij.lang.ruby.rbs.psi.stub.RbsTypeDeclarationStub;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RbsTypeDeclImpl extends RbsTypeDeclarationMixin implements RbsTypeDecl {
  public RbsTypeDeclImpl(@NotNull RbsTypeDeclarationStub stub, @NotNull RbsStubElementType<RbsTypeDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  public RbsTypeDeclImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull RbsPsiVisitorGenerated visitor) {
    visitor.visitTypeDecl(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Only the generated visitor type has visitTypeDecl; any other visitor gets the inherited
    // accept.
    if (visitor instanceof RbsPsiVisitorGenerated) {
      accept((RbsPsiVisitorGenerated)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public @NotNull List<RbsModuleTypeParam> getModuleTypeParamList() {
    // Direct children only, in tree order; an empty list when the alias has no parameters.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, RbsModuleTypeParam.class);
  }

  @Override
  public @Nullable RbsType getType() {
    // The first direct RbsType child, or null, for example while the declaration is still being
    // typed.
    return PsiTreeUtil.getChildOfType(this, RbsType.class);
  }

  @Override
  public @Nullable RbsTypeAliasName getTypeAliasName() {
    // The first direct child of that type, or null when there is none.
    return PsiTreeUtil.getChildOfType(this, RbsTypeAliasName.class);
  }
}
