package org.jetbrains.plugins.slim;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import org.jetbrains.plugins.slim.psi.SlimTokenTypes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Slim highlighter as the descriptor registers it: the layered Ruby-in-Slim lexer and the Slim token colours. */
class RubySlimSyntaxHighlighterTest {
  @Test
  void registeredForSlimWithLayeredLexerAndTokenColours() {
    SyntaxHighlighter highlighter =
      new LanguageExtension<SyntaxHighlighter>("com.intellij.lang.syntaxHighlighter").forLanguage(SlimLanguage.INSTANCE);
    RubySlimSyntaxHighlighter slim = assertInstanceOf(RubySlimSyntaxHighlighter.class, highlighter);
    assertInstanceOf(RubySlimHighlightingLexer.class, slim.getHighlightingLexer());

    assertArrayEquals(new TextAttributesKey[]{DefaultLanguageHighlighterColors.KEYWORD}, slim.getTokenHighlights(SlimTokenTypes.DOCTYPE_KWD));
    assertArrayEquals(new TextAttributesKey[]{DefaultLanguageHighlighterColors.MARKUP_ATTRIBUTE}, slim.getTokenHighlights(SlimTokenTypes.ATTR_NAME));
    assertArrayEquals(new TextAttributesKey[]{DefaultLanguageHighlighterColors.STRING}, slim.getTokenHighlights(SlimTokenTypes.STRING_LITERAL));
    // Indents and Ruby runs carry no Slim colour: the Ruby layer colours the code.
    assertEquals(0, slim.getTokenHighlights(SlimTokenTypes.INDENT).length);
    assertEquals(0, slim.getTokenHighlights(RubyInSlimEmbeddedElementType.RUBY_IN_SLIM_CODE).length);
  }
}
