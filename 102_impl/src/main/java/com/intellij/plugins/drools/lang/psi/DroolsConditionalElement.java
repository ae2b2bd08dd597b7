/*
 * Composite node exposing its left-hand-side pattern bindings as one non-null list.
 */
package com.intellij.plugins.drools.lang.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface DroolsConditionalElement extends DroolsPsiCompositeElement {
  @NotNull List<DroolsLhsPatternBind> getLhsPatternBindList();
}
