// Stand-in for the host: a graph layout algorithm.
package com.intellij.openapi.graph.layout;

public interface Layouter {
}
