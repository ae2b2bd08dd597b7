/*
 * Covers three things: the lookahead of JSArrowFunctionDetector, the GWT and ECMAScript Level 4
 * parser definitions, and the framework detected from a library URL. The nested Words lexer cuts
 * space-separated text into tokens using TOKENS, so arrow() and the dialect test can give a
 * PsiBuilder an exact token sequence. arrow() asks the detector about text that starts with "(",
 * then checks that the builder still stands on that parenthesis.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lang.javascript.dialects.ECMAL4ParserDefinition;
import com.intellij.lang.javascript.dialects.GwtParserDefinition;
import com.intellij.lang.javascript.parsing.JSArrowFunctionDetector;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.lexer.Lexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The GWT and ECMAScript Level 4 dialects' parser definitions; whether a parenthesized start is an arrow function; the framework a library URL names. */
class CoreArrowFunctionDetectorAndDialectParsersTest {
  /**
   * Maps each symbol the tests use to its token type; any other word becomes an identifier, for
   * example "rest", "string" or "var".
   */
  private static final Map<String, IElementType> TOKENS = Map.ofEntries(
    Map.entry("(", JSTokenTypes.LPAR), Map.entry(")", JSTokenTypes.RPAR), Map.entry(",", JSTokenTypes.COMMA),
    Map.entry("=>", JSTokenTypes.EQGT), Map.entry("=", JSTokenTypes.EQ), Map.entry("+", JSTokenTypes.PLUS),
    Map.entry(":", JSTokenTypes.COLON), Map.entry("?", JSTokenTypes.QUEST), Map.entry("...", JSTokenTypes.DOT_DOT_DOT),
    Map.entry("{", JSTokenTypes.LBRACE), Map.entry("}", JSTokenTypes.RBRACE), Map.entry("<", JSTokenTypes.LT),
    Map.entry(">", JSTokenTypes.GT), Map.entry("1", JSTokenTypes.NUMERIC_LITERAL));

  /** One token a word of the text, names for words of no symbol; the spaces between are white space. */
  private static final class Words extends Lexer {
    /**
     * Starts empty, so before start() is called getTokenType answers null.
     */
    private CharSequence myText = "";
    private int myStart;
    private int myEnd;

    @Override
    public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
      // The buffer is cut at endOffset, but the offsets are kept, so the first token begins at
      // startOffset; the initial state is ignored.
      myText = buffer.subSequence(0, endOffset);
      myEnd = startOffset;
      advance();
    }

    @Override
    public void advance() {
      // A token is a run of spaces or a run of non-spaces beginning where the last one ended. For
      // example, "( a" gives "(" at 0–1, " " at 1–2 and "a" at 2–3. Because "a," would be a single
      // identifier, the tests put spaces around every symbol.
      myStart = myEnd;
      // At the end of the text the start equals the end, so no further token is produced.
      if (myStart >= myText.length()) return;
      boolean space = myText.charAt(myStart) == ' ';
      myEnd = myStart + 1;
      while (myEnd < myText.length() && (myText.charAt(myEnd) == ' ') == space) myEnd++;
    }

    @Override
    public IElementType getTokenType() {
      // null marks the end of input for the builder.
      if (myStart >= myText.length()) return null;
      String word = myText.subSequence(myStart, myEnd).toString();
      // A run of spaces is white space; any other word is looked up in TOKENS and falls back to an
      // identifier.
      return word.isBlank() ? TokenType.WHITE_SPACE : TOKENS.getOrDefault(word, JSTokenTypes.IDENTIFIER);
    }

    @Override
    public int getTokenStart() {
      return myStart;
    }

    @Override
    public int getTokenEnd() {
      return myEnd;
    }

    @Override
    public CharSequence getBufferSequence() {
      return myText;
    }

    @Override
    public int getBufferEnd() {
      return myText.length();
    }
  }

  private static boolean arrow(String text) {
    // The builder runs over the text with Words as its lexer.
    PsiBuilder builder = new PsiBuilderImpl(null, null, new Words(), null, text);
    // An ECMAScript 6 parser is made over the same builder only to supply the function parser the
    // detector needs.
    JavaScriptParser<?, ?, ?, ?> parser = new JavaScriptParser<>(JavaScriptSupportLoader.ECMA_SCRIPT_6, builder);
    boolean result = JSArrowFunctionDetector.INSTANCE.isArrowFunctionExpression(builder, parser.getFunctionParser());
    // only a lookahead: the builder stays where it was
    assertEquals(JSTokenTypes.LPAR, builder.getTokenType(), text);
    return result;
  }

  @Test
  void anArrowFunctionIsToldFromAParenthesizedExpressionBeforeItIsParsed() {
    // Parameter lists made of names, nothing, a rest parameter, or a default with an expression
    // plus a destructured object, each followed by =>, are all arrows.
    assertTrue(arrow("( a , b ) => a"));
    assertTrue(arrow("( ) => 1"));
    assertTrue(arrow("( ... rest ) => rest"));
    assertTrue(arrow("( a = 1 + 1 , { b } ) => a"));
    // An operator inside the parentheses, a list with no arrow after it, and a numeric literal in
    // parameter position are all not arrows.
    assertFalse(arrow("( a + b )"));
    assertFalse(arrow("( a , b )"));
    assertFalse(arrow("( 1 ) => 1"));
  }

  @Test
  void colonsAndQuestionMarksInTheParenthesesDecideAtOnce() {
    // a parameter's type annotation or optional mark: an arrow whatever follows
    assertTrue(arrow("( a : string"));
    // A question mark followed by a comma marks an optional parameter, so this is an arrow even
    // with no => after it.
    assertTrue(arrow("( a ? , b )"));
    // a conditional expression is no parameter list
    assertFalse(arrow("( a ? b : c )"));
  }

  @Test
  void aLibraryUrlNamesTheFrameworkOfTheDocumentationEntryItStartsWith() {
    // the test bundle's entry lib1: base URL http://localhost/one/, name LibOne, versions 1.*
    ScriptingFrameworkDescriptor framework = JSProjectUtil.detectFramework("http://localhost/one/1.4");
    assertNotNull(framework);
    assertEquals("LibOne", framework.getFrameworkName());
    assertEquals("1.4", framework.getFrameworkVersion());
    // a URL of the entry without a version its rule accepts names the framework only
    framework = JSProjectUtil.detectFramework("http://localhost/one/api.js");
    assertNotNull(framework);
    assertEquals("LibOne", framework.getFrameworkName());
    assertNull(framework.getFrameworkVersion());
    // A URL that starts with no entry's base URL gives no framework.
    assertNull(JSProjectUtil.detectFramework("http://localhost/two/x.js"));
  }

  @Test
  void theGwtAndActionScriptDialectsParseTheirFilesUnderRootsOfTheirOwn() {
    // The parser definition registered for the GWT dialect.
    ParserDefinition gwt = LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.GWT_DIALECT);
    assertInstanceOf(GwtParserDefinition.class, gwt);
    assertSame(JSFileElementTypes.GWT_FILE, gwt.getFileNodeType());
    assertSame(JavaScriptSupportLoader.GWT_DIALECT, gwt.getFileNodeType().getLanguage());
    ParserDefinition ecma4 = LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_L4);
    assertInstanceOf(ECMAL4ParserDefinition.class, ecma4);
    assertSame(JSFileElementTypes.ECMA4_FILE, ecma4.getFileNodeType());
    assertSame(JavaScriptSupportLoader.ECMA_SCRIPT_L4, ecma4.getFileNodeType().getLanguage());
    // each dialect's parser builds the tree of a file under the dialect's root
    for (ParserDefinition definition : new ParserDefinition[]{gwt, ecma4}) {
      // Both dialects get the same token stream, and var is only an identifier to Words; just the
      // type of the root node is checked.
      PsiBuilder builder = new PsiBuilderImpl(null, null, new Words(), null, "var a = 1");
      // The parser is created with a null argument and parses under the dialect's file node type,
      // which must become the root's element type.
      ASTNode tree = definition.createParser(null).parse(definition.getFileNodeType(), builder);
      assertSame(definition.getFileNodeType(), tree.getElementType());
    }
  }
}
