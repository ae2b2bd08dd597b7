/*
 * Abstract PSI base for global variable declarations: it can be built from a
 * `RbsGlobalDeclarationStub` read from the index, or from an AST node once the file is parsed.
 */
package com.intellij.lang.ruby.rbs.psi.mixin;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.psi.RbsGlobalDecl;
import com.intellij.lang.ruby.rbs.psi.stub.RbsGlobalDeclarationStub;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;

import org.jetbrains.annotations.NotNull;

/**
 * PSI for an RBS global variable declaration.
 */
public abstract class RbsGlobalDeclarationMixin extends RbsStubBasedPsiElement<RbsGlobalDeclarationStub> implements RbsGlobalDecl {
  /**
   * The stub and node type share the global declaration stub type, keeping the pair consistent.
   */
  protected RbsGlobalDeclarationMixin(@NotNull RbsGlobalDeclarationStub stub, @NotNull RbsStubElementType<RbsGlobalDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  protected RbsGlobalDeclarationMixin(@NotNull ASTNode node) {
    super(node);
  }
}
