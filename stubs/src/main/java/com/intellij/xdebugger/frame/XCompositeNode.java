// Stand-in for the host: a node of the Variables view that children are added to.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

public interface XCompositeNode {
  void addChildren(@NotNull XValueChildrenList children, boolean last);

  /** Ends the node's computing with an error shown in place of its children. */
  void setErrorMessage(@NotNull String errorMessage);
}
