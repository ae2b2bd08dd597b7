/*
 * Abstract PSI base for class declarations: it can be built either from an index stub, without
 * parsing, or from a parsed AST node. `RbsClassDecl` supplies the declaration's accessors.
 */
package com.intellij.lang.ruby.rbs.psi.mixin;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.psi.RbsClassDecl;
import com.intellij.lang.ruby.rbs.psi.stub.RbsClassDeclarationStub;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;

import org.jetbrains.annotations.NotNull;

/**
 * PSI for an RBS class declaration.
 */
public abstract class RbsClassDeclarationMixin extends RbsStubBasedPsiElement<RbsClassDeclarationStub> implements RbsClassDecl {
  /**
   * The node type is tied to `RbsClassDeclarationStub` so a stub of another kind cannot be passed
   * in.
   */
  protected RbsClassDeclarationMixin(@NotNull RbsClassDeclarationStub stub, @NotNull RbsStubElementType<RbsClassDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  protected RbsClassDeclarationMixin(@NotNull ASTNode node) {
    super(node);
  }
}
