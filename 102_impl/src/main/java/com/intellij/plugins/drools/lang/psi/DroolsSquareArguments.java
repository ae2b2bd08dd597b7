/*
 * Composite node holding its expressions in one non-null list.
 */
package com.intellij.plugins.drools.lang.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface DroolsSquareArguments extends DroolsPsiCompositeElement {
  @NotNull List<DroolsExpression> getExpressionList();
}
