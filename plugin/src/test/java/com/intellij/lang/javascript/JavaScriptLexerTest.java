package com.intellij.lang.javascript;

import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.intellij.lang.javascript.JSTokenTypes.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The generated JavaScript lexer, through the registered JavaScript highlighter and the TypeScript JSX definition. */
class JavaScriptLexerTest {
  private static List<IElementType> tokens(Lexer lexer, String text) {
    lexer.start(text, 0, text.length(), 0);
    List<IElementType> result = new ArrayList<>();
    for (; lexer.getTokenType() != null; lexer.advance()) {
      if (lexer.getTokenType() != WHITE_SPACE) result.add(lexer.getTokenType());
    }
    return result;
  }

  @Test
  void javaScriptTokens() {
    Lexer lexer =
      ((SyntaxHighlighterBase)SyntaxHighlighterFactory.getSyntaxHighlighter(JavascriptLanguage.INSTANCE, null, null)).getHighlightingLexer();
    // a slash after an operand divides, where an operand is expected it opens a regular expression; the template's
    // ${ } holds an object literal whose closing brace must not end the substitution
    assertEquals(List.of(FUNCTION_KEYWORD, IDENTIFIER, LPAR, IDENTIFIER, RPAR, LBRACE, RETURN_KEYWORD,
                         BACKQUOTE, STRING_TEMPLATE_PART, DOLLAR, LBRACE, LBRACE, IDENTIFIER, COLON, IDENTIFIER, RBRACE, DOT,
                         IDENTIFIER, RBRACE, STRING_TEMPLATE_PART, BACKQUOTE, DIV, NUMERIC_LITERAL, PLUS, REGEXP_LITERAL, DOT,
                         IDENTIFIER, RBRACE, END_OF_LINE_COMMENT, DOC_COMMENT, C_STYLE_COMMENT, IDENTIFIER, IDENTIFIER, STRING_LITERAL),
                 tokens(lexer, "function f(a) { return `x${{v: a}.v}y` / 2 + /[/]+/g.test } // c\n/** d */ /**/ type t 'q'"));
  }

  @Test
  void typeScriptKeywordsAndJsxTags() {
    Lexer lexer = LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.TYPESCRIPT_JSX).createLexer(null);
    // for the parser a tag is plain tokens; type parameters of a generic arrow function are no tag
    assertEquals(List.of(TYPE_KEYWORD, IDENTIFIER, EQ, LT, IDENTIFIER, IDENTIFIER, EQ, STRING_LITERAL, LBRACE, DOT_DOT_DOT, IDENTIFIER,
                         RBRACE, GT, XML_TAG_CONTENT, LT, DIV, IDENTIFIER, GT, SEMICOLON,
                         LT, IDENTIFIER, COMMA, GT, LPAR, IDENTIFIER, RPAR, EQGT, IDENTIFIER),
                 tokens(lexer, "type t = <Button label='x' {...p}>it's</Button>; <T,>(x) => x"));
    // highlighting gives the markup tokens
    assertEquals(List.of(XML_START_TAG_START, XML_TAG_NAME, XML_TAG_WHITE_SPACE, XmlTokenType.XML_NAME, XML_ATTR_EQUAL,
                         XML_ATTR_VALUE_START, XML_ATTR_VALUE, XML_ATTR_VALUE_END, XML_EMPTY_TAG_END),
                 tokens(new JavaScriptHighlightingLexer(DialectOptionHolder.TSX), "<Button label=\"x\"/>"));
  }
}
