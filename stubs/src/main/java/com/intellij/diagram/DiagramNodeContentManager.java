// Stand-in for the host: the categories of content a diagram node shows.
package com.intellij.diagram;

public interface DiagramNodeContentManager {
  default DiagramCategory[] getContentCategories() {
    return new DiagramCategory[0];
  }
}
