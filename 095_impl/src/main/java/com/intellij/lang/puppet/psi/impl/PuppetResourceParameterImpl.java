/*
 * PSI node for one name-and-value parameter of a resource. accept routes Puppet visitors to
 * visitResourceParameter.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetParameterName;
import com.intellij.lang.puppet.psi.PuppetParameterValue;
import com.intellij.lang.puppet.psi.PuppetResourceParameter;
import com.intellij.lang.puppet.psi.PuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PuppetResourceParameterImpl extends PuppetPsiCompositeElementImpl implements PuppetResourceParameter {
  public PuppetResourceParameterImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PuppetVisitor) ((PuppetVisitor)visitor).visitResourceParameter(this);
    else super.accept(visitor);
  }

  /**
   * The name is required: findNotNullChildByClass fails if the node has no parameter-name child,
   * so call this only on trees where the parser built one.
   */
  @NotNull
  public PuppetParameterName getParameterName() {
    return findNotNullChildByClass(PuppetParameterName.class);
  }

  /**
   * The value is optional and comes back as null when absent, so callers must check it before use.
   */
  @Nullable
  public PuppetParameterValue getParameterValue() {
    return findChildByClass(PuppetParameterValue.class);
  }

}
