// Stand-in for the host: the layers highlighters are painted in, lower first.
package com.intellij.openapi.editor.markup;

public interface HighlighterLayer {
  int SYNTAX = 1000;
  int ADDITIONAL_SYNTAX = 2000;
  int WARNING = 4000;
  int ERROR = 5000;
  int SELECTION = 6000;
}
