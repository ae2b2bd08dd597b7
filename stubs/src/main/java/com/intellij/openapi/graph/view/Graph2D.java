// Stand-in for the host: the graph engine's drawable graph.
package com.intellij.openapi.graph.view;

import com.intellij.openapi.graph.base.Node;

public interface Graph2D {
  NodeRealizer getRealizer(Node node);
}
