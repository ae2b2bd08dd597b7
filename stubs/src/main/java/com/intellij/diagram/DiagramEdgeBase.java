// Stand-in for the host: the usual base of a diagram edge.
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

public abstract class DiagramEdgeBase<T> implements DiagramEdge<T> {
  private final DiagramNode<T> mySource;
  private final DiagramNode<T> myTarget;

  protected DiagramEdgeBase(@NotNull DiagramNode<T> source, @NotNull DiagramNode<T> target) {
    mySource = source;
    myTarget = target;
  }

  @Override
  public @NotNull DiagramNode<T> getSource() {
    return mySource;
  }

  @Override
  public @NotNull DiagramNode<T> getTarget() {
    return myTarget;
  }
}
