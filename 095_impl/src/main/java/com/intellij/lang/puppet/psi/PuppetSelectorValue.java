/*
 * Selector value node with a required selector hand and several optional children, each getter
 * returning null when that kind is absent.
 */
package com.intellij.lang.puppet.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PuppetSelectorValue extends PuppetPsiCompositeElement {
  @Nullable PuppetArray getArray();

  @Nullable PuppetBooleanValue getBooleanValue();

  @Nullable PuppetExpression getExpression();

  @Nullable PuppetFunctionStatement getFunctionStatement();

  @Nullable PuppetRegExp getRegExp();

  @Nullable PuppetResourceReference getResourceReference();

  @Nullable PuppetSelector getSelector();

  /**
   * The hand is the only child declared non-null.
   */
  @NotNull PuppetSelectorHand getSelectorHand();
}
