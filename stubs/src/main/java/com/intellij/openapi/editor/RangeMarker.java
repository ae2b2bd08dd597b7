// Stand-in for the host: a range of a document.
package com.intellij.openapi.editor;

public interface RangeMarker {
  int getStartOffset();

  int getEndOffset();

  boolean isValid();
}
