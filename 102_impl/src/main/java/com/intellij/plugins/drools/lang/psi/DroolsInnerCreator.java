/*
 * Composite node pairing a required identifier with a required creator rest.
 */
package com.intellij.plugins.drools.lang.psi;

import org.jetbrains.annotations.NotNull;

public interface DroolsInnerCreator extends DroolsPsiCompositeElement {
  @NotNull DroolsClassCreatorRest getClassCreatorRest();

  @NotNull DroolsIdentifier getIdentifier();
}
