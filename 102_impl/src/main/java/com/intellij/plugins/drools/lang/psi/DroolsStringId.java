/*
 * Composite node whose single identifier child may be null and must be checked.
 */
package com.intellij.plugins.drools.lang.psi;

import org.jetbrains.annotations.Nullable;

public interface DroolsStringId extends DroolsPsiCompositeElement {
  @Nullable DroolsIdentifier getIdentifier();
}
