/*
 * Composite node holding its type arguments in one non-null list.
 */
package com.intellij.plugins.drools.lang.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface DroolsTypeArguments extends DroolsPsiCompositeElement {
  @NotNull List<DroolsTypeArgument> getTypeArgumentList();
}
