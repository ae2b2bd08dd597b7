/*
 * Holds the text style that ECMAScript 4 metadata attributes are colored with.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

/**
 * The text styles of ECMAScript 4 code: its metadata attributes.
 */
public class ECMAL4Highlighter {
  /**
   * A color scheme that leaves this key unset shows it in the markup attribute color.
   */
  public static final TextAttributesKey ECMAL4_METADATA = createTextAttributesKey("ECMAL4.METADATA", DefaultLanguageHighlighterColors.MARKUP_ATTRIBUTE);
}
