/*
 * Composite node whose arguments getter is declared never to return null.
 */
package com.intellij.plugins.drools.lang.psi;

import org.jetbrains.annotations.NotNull;

public interface DroolsClassCreatorRest extends DroolsPsiCompositeElement {
  @NotNull DroolsArguments getArguments();
}
