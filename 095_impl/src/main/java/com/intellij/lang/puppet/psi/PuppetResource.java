/*
 * Resource node with optional single children, each returning null when absent, and two
 * list-valued children.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PuppetResource extends PuppetPsiCompositeElement {
  @Nullable PuppetBlock getBlock();

  /**
   * The list getters are declared non-null, so test with isEmpty rather than checking for null.
   */
  @NotNull List<PuppetClassArgument> getClassArgumentList();

  @Nullable PuppetClassName getClassName();

  @Nullable PuppetResourceBody getResourceBody();

  @Nullable PuppetResourceName getResourceName();

  @NotNull List<PuppetResourceParameter> getResourceParameterList();

  @Nullable PuppetResourceReference getResourceReference();
}
