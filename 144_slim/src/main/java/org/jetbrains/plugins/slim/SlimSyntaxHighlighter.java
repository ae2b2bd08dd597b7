/*
 * Maps Slim token types to default editor colour keys through one static table, filled once when
 * the class loads. getTokenHighlights looks a token up and returns zero or one key, so tokens
 * missing from the table get no Slim colour of their own.
 */
package org.jetbrains.plugins.slim;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.tree.IElementType;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.slim.psi.SlimTokenTypes;

/**
 * Colours of Slim markup tokens; subclasses give the lexer.
 */
public abstract class SlimSyntaxHighlighter extends SyntaxHighlighterBase {
  /**
   * Filled only in the static block and only read after that; each token maps to at most one key.
   */
  private static final Map<IElementType, TextAttributesKey> ATTRIBUTES = new HashMap<>();

  static {
    ATTRIBUTES.put(SlimTokenTypes.DOCTYPE_KWD, DefaultLanguageHighlighterColors.KEYWORD);
    ATTRIBUTES.put(SlimTokenTypes.DOCTYPE, DefaultLanguageHighlighterColors.KEYWORD);
    ATTRIBUTES.put(SlimTokenTypes.FILTER, DefaultLanguageHighlighterColors.KEYWORD);
    ATTRIBUTES.put(SlimTokenTypes.ATTR_NAME, DefaultLanguageHighlighterColors.MARKUP_ATTRIBUTE);
    // The shortcut, equals, colon and class and id start tokens share the operator colour, while
    // the class and id names are coloured as identifiers.
    ATTRIBUTES.put(SlimTokenTypes.ATTRIBUTE_SHORTCUT, DefaultLanguageHighlighterColors.OPERATION_SIGN);
    ATTRIBUTES.put(SlimTokenTypes.EQUALS, DefaultLanguageHighlighterColors.OPERATION_SIGN);
    ATTRIBUTES.put(SlimTokenTypes.COLON, DefaultLanguageHighlighterColors.OPERATION_SIGN);
    ATTRIBUTES.put(SlimTokenTypes.CLASS_START, DefaultLanguageHighlighterColors.OPERATION_SIGN);
    ATTRIBUTES.put(SlimTokenTypes.ID_START, DefaultLanguageHighlighterColors.OPERATION_SIGN);
    ATTRIBUTES.put(SlimTokenTypes.CLASS, DefaultLanguageHighlighterColors.IDENTIFIER);
    ATTRIBUTES.put(SlimTokenTypes.ID, DefaultLanguageHighlighterColors.IDENTIFIER);
    ATTRIBUTES.put(SlimTokenTypes.OPEN_BRACE, DefaultLanguageHighlighterColors.BRACES);
    ATTRIBUTES.put(SlimTokenTypes.CLOSE_BRACE, DefaultLanguageHighlighterColors.BRACES);
    // Escaped and unescaped interpolation delimiters both take the brace colour, the same as
    // OPEN_BRACE and CLOSE_BRACE.
    ATTRIBUTES.put(SlimTokenTypes.INTERPOLATION_START, DefaultLanguageHighlighterColors.BRACES);
    ATTRIBUTES.put(SlimTokenTypes.INTERPOLATION_END, DefaultLanguageHighlighterColors.BRACES);
    ATTRIBUTES.put(SlimTokenTypes.UNESCAPED_INTERPOLATION_START, DefaultLanguageHighlighterColors.BRACES);
    ATTRIBUTES.put(SlimTokenTypes.UNESCAPED_INTERPOLATION_END, DefaultLanguageHighlighterColors.BRACES);
    ATTRIBUTES.put(SlimTokenTypes.STRING_LITERAL, DefaultLanguageHighlighterColors.STRING);
  }

  @Override
  public TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType) {
    TextAttributesKey key = ATTRIBUTES.get(tokenType);
    // An unmapped token gets an empty array, not null; for example WHITESPACE yields length 0,
    // while CLASS yields one element, IDENTIFIER.
    return key == null ? new TextAttributesKey[0] : new TextAttributesKey[]{key};
  }
}
