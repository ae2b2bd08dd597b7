/*
 * PSI node for a resource declaration. Single-valued parts (block, class name, body, resource
 * name, resource reference) come from the first direct child of each class or null. Class
 * arguments and resource parameters come back as lists of every matching direct child in source
 * order. accept routes Puppet visitors to visitResource.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetBlock;
import com.intellij.lang.puppet.psi.PuppetClassArgument;
import com.intellij.lang.puppet.psi.PuppetClassName;
import com.intellij.lang.puppet.psi.PuppetResource;
import com.intellij.lang.puppet.psi.PuppetResourceBody;
import com.intellij.lang.puppet.psi.PuppetResourceName;
import com.intellij.lang.puppet.psi.PuppetResourceParameter;
import com.intellij.lang.puppet.psi.PuppetResourceReference;
import com.intellij.lang.puppet.psi.PuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PuppetResourceImpl extends PuppetPsiCompositeElementImpl implements PuppetResource {
  public PuppetResourceImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PuppetVisitor) ((PuppetVisitor)visitor).visitResource(this);
    else super.accept(visitor);
  }

  @Nullable
  public PuppetBlock getBlock() {
    return findChildByClass(PuppetBlock.class);
  }

  /**
   * Returns an empty list, not null, when there are no class arguments. The children are rescanned
   * on each call, so callers that loop over the list should hold on to one result.
   */
  @NotNull
  public List<PuppetClassArgument> getClassArgumentList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, PuppetClassArgument.class);
  }

  @Nullable
  public PuppetClassName getClassName() {
    return findChildByClass(PuppetClassName.class);
  }

  @Nullable
  public PuppetResourceBody getResourceBody() {
    return findChildByClass(PuppetResourceBody.class);
  }

  @Nullable
  public PuppetResourceName getResourceName() {
    return findChildByClass(PuppetResourceName.class);
  }

  /**
   * The list follows the parameters' order in the source text, because children are collected from
   * first to last.
   */
  @NotNull
  public List<PuppetResourceParameter> getResourceParameterList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, PuppetResourceParameter.class);
  }

  @Nullable
  public PuppetResourceReference getResourceReference() {
    return findChildByClass(PuppetResourceReference.class);
  }

}
