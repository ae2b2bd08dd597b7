// Stand-in for the host: colors the text of an editor.
package com.intellij.openapi.editor.highlighter;

public interface EditorHighlighter {
  /** The tokens from the offset on: no tokens are kept here, so the iterator is at its end. */
  default @org.jetbrains.annotations.NotNull HighlighterIterator createIterator(int startOffset) {
    return new HighlighterIterator() {
      @Override public com.intellij.psi.tree.IElementType getTokenType() { return null; }
      @Override public int getStart() { return startOffset; }
      @Override public int getEnd() { return startOffset; }
      @Override public void advance() { }
      @Override public void retreat() { }
      @Override public boolean atEnd() { return true; }
    };
  }
}
