/*
 * Abstract base for include-class expression nodes, built from a stub or from an AST node; its
 * stub type is PuppetIncludeClassStatementStub, which the statement mixin also uses.
 */
package com.intellij.lang.puppet.psi.mixins;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.stubs.impl.PuppetIncludeClassStatementStub;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

public abstract class PuppetIncludeClassExpressionMixin extends StubBasedPsiElementBase<PuppetIncludeClassStatementStub> {
  /**
   * Creates the element from that shared stub type together with its element type.
   */
  public PuppetIncludeClassExpressionMixin(@NotNull PuppetIncludeClassStatementStub stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  /**
   * Creates the element over a parsed AST node.
   */
  public PuppetIncludeClassExpressionMixin(@NotNull ASTNode node) {
    super(node);
  }
}
