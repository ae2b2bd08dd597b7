// Stand-in for the host: graph view helpers.
package com.intellij.openapi.graph.builder.util;

public final class GraphViewUtil {
  private GraphViewUtil() {
  }

  public static boolean isPrintMode() {
    return false;
  }
}
