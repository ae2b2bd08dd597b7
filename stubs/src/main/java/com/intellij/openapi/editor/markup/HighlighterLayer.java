// Stand-in for the host: the layers highlighters are painted in, lower first.
package com.intellij.openapi.editor.markup;

public interface HighlighterLayer {
  int ADDITIONAL_SYNTAX = 2000;
}
