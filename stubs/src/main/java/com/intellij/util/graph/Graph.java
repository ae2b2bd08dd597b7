// Stand-in for the host: a directed graph given by its nodes and their in and out edges.
package com.intellij.util.graph;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Iterator;

public interface Graph<Node> {
  @NotNull Collection<Node> getNodes();

  Iterator<Node> getIn(Node n);

  Iterator<Node> getOut(Node n);
}
