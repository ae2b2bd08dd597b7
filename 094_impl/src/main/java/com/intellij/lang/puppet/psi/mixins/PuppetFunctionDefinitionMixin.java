/*
 * Abstract base for function definition nodes; it can be built either from a stored
 * PuppetFunctionDefinitionStub or from a parsed AST node.
 */
package com.intellij.lang.puppet.psi.mixins;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.stubs.PuppetFunctionDefinitionStub;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

public abstract class PuppetFunctionDefinitionMixin extends StubBasedPsiElementBase<PuppetFunctionDefinitionStub> {
  /**
   * Stub path: the element exists from index data before the file's syntax tree is loaded.
   */
  public PuppetFunctionDefinitionMixin(@NotNull PuppetFunctionDefinitionStub stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  /**
   * Tree path, used when the parsed AST node is available.
   */
  public PuppetFunctionDefinitionMixin(@NotNull ASTNode node) {
    super(node);
  }
}
