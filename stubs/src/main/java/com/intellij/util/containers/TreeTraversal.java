// Stand-in for the host: the order in which a tree traverser visits nodes.
package com.intellij.util.containers;

public final class TreeTraversal {
  /** Level by level, roots first. */
  public static final TreeTraversal PLAIN_BFS = new TreeTraversal();

  private TreeTraversal() {
  }
}
