/*
 * Type-argument node whose DroolsType child may be null.
 */
package com.intellij.plugins.drools.lang.psi;

import org.jetbrains.annotations.Nullable;

public interface DroolsTypeArgument extends DroolsPsiCompositeElement {
  @Nullable DroolsType getType();
}
