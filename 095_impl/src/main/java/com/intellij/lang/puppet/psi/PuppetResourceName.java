/*
 * Resource name node that offers five alternative child kinds, each getter returning null when its
 * kind is absent.
 */
package com.intellij.lang.puppet.psi;

import org.jetbrains.annotations.Nullable;

public interface PuppetResourceName extends PuppetPsiCompositeElement {
  @Nullable PuppetArray getArray();

  @Nullable PuppetExpression getExpression();

  @Nullable PuppetRegExp getRegExp();

  @Nullable PuppetResourceReference getResourceReference();

  @Nullable PuppetSelector getSelector();
}
