// Stand-in for the host: a syntax highlighter: lexer and token colours.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public interface SyntaxHighlighter {
  TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType);
}
