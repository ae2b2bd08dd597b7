// Stand-in for the host: the HTML highlighter; the stand-in keeps no attributes of embedded tokens.
package com.intellij.ide.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;

import java.util.Map;

public final class HtmlFileHighlighter {
  private HtmlFileHighlighter() {
  }

  public static void registerEmbeddedTokenAttributes(Map<IElementType, TextAttributesKey> keys1, Map<IElementType, TextAttributesKey> keys2) {
  }
}
