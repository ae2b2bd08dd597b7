/*
 * Composite node wrapping one identifier, which is never null.
 */
package com.intellij.plugins.drools.lang.psi;

import org.jetbrains.annotations.NotNull;

public interface DroolsLabel extends DroolsPsiCompositeElement {
  @NotNull DroolsIdentifier getIdentifier();
}
