/*
 * Composite node wrapping one name id, which is never null.
 */
package com.intellij.plugins.drools.lang.psi;

import org.jetbrains.annotations.NotNull;

public interface DroolsConsequenceId extends DroolsPsiCompositeElement {
  @NotNull DroolsNameId getNameId();
}
