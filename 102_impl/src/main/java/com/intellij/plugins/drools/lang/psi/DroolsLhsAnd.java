/*
 * Composite node holding its DroolsLhsUnary children in one non-null list.
 */
package com.intellij.plugins.drools.lang.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface DroolsLhsAnd extends DroolsPsiCompositeElement {
  @NotNull List<DroolsLhsUnary> getLhsUnaryList();
}
