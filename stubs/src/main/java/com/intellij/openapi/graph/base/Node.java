// Stand-in for the host: a node of the graph engine.
package com.intellij.openapi.graph.base;

public interface Node {
}
