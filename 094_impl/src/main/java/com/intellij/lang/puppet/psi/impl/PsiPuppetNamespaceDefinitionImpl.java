/*
 * Wraps a namespace definition that can be built from a stub or from a parsed syntax node.
 * Visitors that are Puppet visitors reach their namespace-specific callback, and all others get
 * the inherited handling.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetNamespaceDefinition;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.lang.puppet.psi.mixins.PuppetNamespaceDefinitionMixin;
import com.intellij.lang.puppet.psi.stubs.PuppetNamespaceDefinitionStub;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetNamespaceDefinitionImpl extends PuppetNamespaceDefinitionMixin implements PsiPuppetNamespaceDefinition {
  /**
   * Stub-backed form, used when the element is rebuilt from stored stub data instead of from a
   * parse tree node.
   */
  public PsiPuppetNamespaceDefinitionImpl(final PuppetNamespaceDefinitionStub stub, final IStubElementType type) {
    super(stub, type);
  }

  public PsiPuppetNamespaceDefinitionImpl(final ASTNode node) {
    super(node);
  }

  public void accept(@NotNull final PsiPuppetVisitor visitor) {
    visitor.visitNamespaceDefinition(this);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // The instanceof check lets ordinary platform visitors pass through safely instead of failing
    // on the cast.
    if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor)visitor);
    else super.accept(visitor);
  }

}
