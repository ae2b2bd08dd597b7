// Stand-in for the host: the Spring plug-in's SpEL highlighter (its text styles; colours no tokens here).
package com.intellij.spring.el.highlighting;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

/**
 * getTokenHighlights gives an empty array for every token type, so no SpEL text gets these keys,
 * whereas the plug-in's highlighter maps SpEL token types to them.
 */
public class SpringELHighlighter implements SyntaxHighlighter {
  public static final TextAttributesKey SPEL_BACKGROUND = createTextAttributesKey("SPEL_BACKGROUND");
  public static final TextAttributesKey SPEL_BOUNDS = createTextAttributesKey("SPEL_BOUNDS");
  public static final TextAttributesKey SPEL_KEYWORD = createTextAttributesKey("SPEL_KEYWORD");
  public static final TextAttributesKey SPEL_IDENTIFIER = createTextAttributesKey("SPEL_IDENTIFIER");
  public static final TextAttributesKey SPEL_STRING = createTextAttributesKey("SPEL_STRING");
  public static final TextAttributesKey SPEL_NUMBER = createTextAttributesKey("SPEL_NUMBER");
  public static final TextAttributesKey SPEL_BRACKETS = createTextAttributesKey("SPEL_BRACKETS");
  public static final TextAttributesKey SPEL_BRACES = createTextAttributesKey("SPEL_BRACES");
  public static final TextAttributesKey SPEL_COLON = createTextAttributesKey("SPEL_COLON");
  public static final TextAttributesKey SPEL_COMMA = createTextAttributesKey("SPEL_COMMA");
  public static final TextAttributesKey SPEL_DOT = createTextAttributesKey("SPEL_DOT");
  public static final TextAttributesKey SPEL_OPERATIONS = createTextAttributesKey("SPEL_OPERATIONS");
  public static final TextAttributesKey SPEL_PARENTHESES = createTextAttributesKey("SPEL_PARENTHESES");
  public static final TextAttributesKey SPEL_BEAN_PREFIX = createTextAttributesKey("SPEL_BEAN_PREFIX");
  public static final TextAttributesKey SPEL_PROPERTY_KEY = createTextAttributesKey("SPEL_PROPERTY_KEY");
  public static final TextAttributesKey SPEL_QUALIFIED_TYPE = createTextAttributesKey("SPEL_QUALIFIED_TYPE");
  public static final TextAttributesKey SPEL_METHOD_CALL = createTextAttributesKey("SPEL_METHOD_CALL");
  public static final TextAttributesKey SPEL_STATIC_FIELD = createTextAttributesKey("SPEL_STATIC_FIELD");

  @Override
  public TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType) {
    return new TextAttributesKey[0];
  }
}
