/*
 * Composite node whose arguments and identifier may each be null.
 */
package com.intellij.plugins.drools.lang.psi;

import org.jetbrains.annotations.Nullable;

public interface DroolsSuperSuffix extends DroolsPsiCompositeElement {
  @Nullable DroolsArguments getArguments();

  @Nullable DroolsIdentifier getIdentifier();
}
