// Stand-in for the host: the view side of an open diagram.
package com.intellij.diagram;

public interface DiagramPresentationModel {
  default void registerActions() {
  }
}
