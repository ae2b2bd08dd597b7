// Stand-in for the host: a folded range of an editor's text.
package com.intellij.openapi.editor;

public interface FoldRegion {
  default void setExpanded(boolean expanded) {
  }
}
