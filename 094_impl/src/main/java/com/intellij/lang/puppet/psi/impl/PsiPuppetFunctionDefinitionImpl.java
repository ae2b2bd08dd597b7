/*
 * Backs a Puppet function definition element that is built either from a stub or from a parsed AST
 * node, and the rest of its behaviour comes from the mixin superclass. Visitors are routed to
 * visitFunctionDefinition. The getters find the body blocks, the qualified-name container and the
 * return type among the element's direct children, and the last two may be absent.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetBlock;
import com.intellij.lang.puppet.psi.PsiPuppetFqnContainer;
import com.intellij.lang.puppet.psi.PsiPuppetFunctionDefinition;
import com.intellij.lang.puppet.psi.PsiPuppetFunctionReturnType;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.lang.puppet.psi.mixins.PuppetFunctionDefinitionMixin;
import com.intellij.lang.puppet.psi.stubs.PuppetFunctionDefinitionStub;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiPuppetFunctionDefinitionImpl extends PuppetFunctionDefinitionMixin implements PsiPuppetFunctionDefinition {
  /**
   * Builds the element from a stub and its stub element type. The constructor below builds it from
   * a parsed AST node instead.
   */
  public PsiPuppetFunctionDefinitionImpl(final PuppetFunctionDefinitionStub puppetClassStub, final IStubElementType nodeType) {
    super(puppetClassStub, nodeType);
  }

  public PsiPuppetFunctionDefinitionImpl(final ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitFunctionDefinition(this);
  }

  /**
   * Puppet visitors go through the typed overload, and all others fall back to the superclass
   * handling.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PsiPuppetVisitor) {
      accept((PsiPuppetVisitor) visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @NotNull
  public List<PsiPuppetBlock> getBlockList() {
    // Collects each direct PsiPuppetBlock child in tree order, leaving out blocks nested deeper.
    // The list is empty when there are none.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetBlock.class);
  }

  @Nullable
  public PsiPuppetFqnContainer getFqnContainer() {
    // Unlike the call statement's name, this may be null: it returns the first direct container
    // child, or null when there is none.
    return PsiTreeUtil.getChildOfType(this, PsiPuppetFqnContainer.class);
  }

  @Nullable
  public PsiPuppetFunctionReturnType getFunctionReturnType() {
    // Null when the definition has no return type child, so callers must handle definitions
    // without one.
    return PsiTreeUtil.getChildOfType(this, PsiPuppetFunctionReturnType.class);
  }
}
