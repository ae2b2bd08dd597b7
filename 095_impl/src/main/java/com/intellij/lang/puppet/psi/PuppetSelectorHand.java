/*
 * Selector hand node holding a boolean, an expression or a regular expression, each getter
 * returning null when absent.
 */
package com.intellij.lang.puppet.psi;

import org.jetbrains.annotations.Nullable;

public interface PuppetSelectorHand extends PuppetPsiCompositeElement {
  @Nullable PuppetBooleanValue getBooleanValue();

  @Nullable PuppetExpression getExpression();

  @Nullable PuppetRegExp getRegExp();
}
