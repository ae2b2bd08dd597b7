// Stand-in for the host: colors the text of an editor.
package com.intellij.openapi.editor.highlighter;

public interface EditorHighlighter {
}
