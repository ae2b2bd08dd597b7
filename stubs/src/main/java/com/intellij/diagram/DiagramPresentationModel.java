// Stand-in for the host: the view side of an open diagram.
package com.intellij.diagram;

public interface DiagramPresentationModel {
  default void registerActions() {
  }

  default @org.jetbrains.annotations.NotNull com.intellij.diagram.presentation.DiagramState getPresentation() {
    return new com.intellij.diagram.presentation.DiagramState();
  }
}
