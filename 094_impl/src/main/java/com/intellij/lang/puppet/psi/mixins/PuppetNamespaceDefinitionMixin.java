/*
 * Abstract base for namespace definition nodes, backed by PuppetNamespaceDefinitionStub when built
 * from index data and by an AST node otherwise.
 */
package com.intellij.lang.puppet.psi.mixins;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.stubs.PuppetNamespaceDefinitionStub;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

public abstract class PuppetNamespaceDefinitionMixin extends StubBasedPsiElementBase<PuppetNamespaceDefinitionStub> {
  /**
   * Both arguments go unchanged to StubBasedPsiElementBase.
   */
  public PuppetNamespaceDefinitionMixin(@NotNull PuppetNamespaceDefinitionStub stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  /**
   * Used when the element is created over parsed source.
   */
  public PuppetNamespaceDefinitionMixin(@NotNull ASTNode node) {
    super(node);
  }
}
