// Stand-in for the host: the default "add element" action, which adds the chosen element as it is.
package com.intellij.diagram.actions;

import org.jetbrains.annotations.NotNull;

public class DiagramDefaultAddElementAction extends DiagramAddElementAction {
  protected @NotNull Object convertElement(@NotNull Object element) {
    return element;
  }
}
