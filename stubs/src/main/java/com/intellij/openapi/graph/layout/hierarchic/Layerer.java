// Stand-in for the host: assigns the nodes of a hierarchic layout to layers.
package com.intellij.openapi.graph.layout.hierarchic;

public interface Layerer {
}
