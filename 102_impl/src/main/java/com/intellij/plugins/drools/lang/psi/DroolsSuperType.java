/*
 * Composite node whose qualified name is declared never null.
 */
package com.intellij.plugins.drools.lang.psi;

import org.jetbrains.annotations.NotNull;

public interface DroolsSuperType extends DroolsPsiCompositeElement {
  @NotNull DroolsQualifiedName getQualifiedName();
}
