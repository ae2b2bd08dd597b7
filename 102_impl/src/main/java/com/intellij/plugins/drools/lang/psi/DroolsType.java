/*
 * Type node: its identifiers and its type-argument lists come back as two separate non-null lists.
 */
package com.intellij.plugins.drools.lang.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface DroolsType extends DroolsPsiCompositeElement {
  @NotNull List<DroolsIdentifier> getIdentifierList();

  @NotNull List<DroolsTypeArguments> getTypeArgumentsList();
}
