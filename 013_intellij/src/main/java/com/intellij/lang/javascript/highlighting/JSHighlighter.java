/*
 * Maps JavaScript token types to text styles for the editor, and declares the style keys that
 * other highlighting code uses. The token map is one static ConcurrentHashMap for every instance.
 * It is filled once in the static initializer and can later be extended by registerHtmlMarkup.
 * getTokenHighlights looks up a token's style and passes it through getMappedKey, which subclasses
 * can override to substitute their own style. Each call to getHighlightingLexer builds a fresh
 * lexer from the dialect options and the highlight mode.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

/**
 * The JavaScript syntax highlighter of one dialect, and the text styles of JavaScript code that the
 * highlighter and the semantic highlighting use.
 */
public class JSHighlighter extends SyntaxHighlighterBase {
  /**
   * Each key names its style and falls back to a default language color, so a color scheme that
   * does not set the JavaScript style still shows something.
   */
  public static final TextAttributesKey JS_KEYWORD = createTextAttributesKey("JS.KEYWORD", DefaultLanguageHighlighterColors.KEYWORD);
  public static final TextAttributesKey JS_STRING = createTextAttributesKey("JS.STRING", DefaultLanguageHighlighterColors.STRING);
  public static final TextAttributesKey JS_OPERATION_SIGN = createTextAttributesKey("JS.OPERATION_SIGN", DefaultLanguageHighlighterColors.OPERATION_SIGN);
  public static final TextAttributesKey JS_BRACES = createTextAttributesKey("JS.BRACES", DefaultLanguageHighlighterColors.BRACES);
  public static final TextAttributesKey JS_LABEL = createTextAttributesKey("JS.LABEL", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_INSTANCE_MEMBER_VARIABLE = createTextAttributesKey("JS.INSTANCE_MEMBER_VARIABLE", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_INSTANCE_MEMBER_FUNCTION = createTextAttributesKey("JS.INSTANCE_MEMBER_FUNCTION", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_STATIC_MEMBER_VARIABLE = createTextAttributesKey("JS.STATIC_MEMBER_VARIABLE", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_STATIC_MEMBER_FUNCTION = createTextAttributesKey("JS.STATIC_MEMBER_FUNCTION", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_GLOBAL_FUNCTION = createTextAttributesKey("JS.GLOBAL_FUNCTION", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_GLOBAL_VARIABLE = createTextAttributesKey("JS.GLOBAL_VARIABLE", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_LOCAL_FUNCTION = createTextAttributesKey("JS.LOCAL_FUNCTION", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_LOCAL_VARIABLE = createTextAttributesKey("JS.LOCAL_VARIABLE", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_PARAMETER = createTextAttributesKey("JS.PARAMETER", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_CLASS = createTextAttributesKey("JS.CLASS", DefaultLanguageHighlighterColors.IDENTIFIER);
  /**
   * The exported function and variable styles fall back to the global styles rather than straight
   * to the defaults, so changing the global style also changes exported names.
   */
  public static final TextAttributesKey JS_EXPORTED_FUNCTION = createTextAttributesKey("JS.EXPORTED_FUNCTION", JS_GLOBAL_FUNCTION);
  public static final TextAttributesKey JS_EXPORTED_VARIABLE = createTextAttributesKey("JS.EXPORTED_VARIABLE", JS_GLOBAL_VARIABLE);
  public static final TextAttributesKey JS_EXPORTED_CLASS = createTextAttributesKey("JS.EXPORTED_CLASS", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_INTERFACE = createTextAttributesKey("JS.INTERFACE", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_TYPE_ALIAS = createTextAttributesKey("JS.TYPE_ALIAS", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey JS_MODULE_NAME = createTextAttributesKey("JS.MODULE_NAME", DefaultLanguageHighlighterColors.IDENTIFIER);
  /**
   * These two keys have no fallback, so they are blank unless a scheme sets them.
   */
  public static final TextAttributesKey JS_DOC_TYPE = createTextAttributesKey("JS.DOC_TYPE");
  public static final TextAttributesKey JS_DOC_TAG_NAMEPATH = createTextAttributesKey("JS.DOC_TAG_NAMEPATH");
  public static final TextAttributesKey JS_MARKUP = createTextAttributesKey("JS.MARKUP", DefaultLanguageHighlighterColors.MARKUP_ATTRIBUTE);

  /** Token styles shared by every dialect; registerHtmlMarkup adds the tokens of markup embedded in code. */
  private static final Map<IElementType, TextAttributesKey> ourKeys = new ConcurrentHashMap<>();

  static {
    // Each fill replaces existing entries for the same token, so the order matters. A token in
    // both OPERATIONS and KEYWORDS ends up with the keyword style.
    fillMap(ourKeys, JSTokenTypes.OPERATIONS, JS_OPERATION_SIGN);
    // keyword operators (in, instanceof, as, is) are shown as keywords
    fillMap(ourKeys, JSKeywordSets.KEYWORDS, JS_KEYWORD);
    fillMap(ourKeys, JSTokenTypes.STRING_LITERALS, JS_STRING);
    // Only curly braces get the brace style; parentheses and brackets are left without one.
    fillMap(ourKeys, TokenSet.create(JSTokenTypes.LBRACE, JSTokenTypes.RBRACE), JS_BRACES);
  }

  private final DialectOptionHolder myDialectOptionsHolder;
  /**
   * Passed unchanged to every lexer this highlighter creates.
   */
  private final boolean myHighlightMode;

  public JSHighlighter(@NotNull DialectOptionHolder dialectOptionsHolder) {
    this(dialectOptionsHolder, false);
  }

  /** highlightMode is handed to the dialect's lexer. */
  public JSHighlighter(@NotNull DialectOptionHolder dialectOptionsHolder, boolean highlightMode) {
    myDialectOptionsHolder = dialectOptionsHolder;
    myHighlightMode = highlightMode;
  }

  /** The dialect whose code this highlighter shows. */
  public @NotNull DialectOptionHolder getDialectOptionsHolder() {
    return myDialectOptionsHolder;
  }

  /** Markup tokens embedded in JavaScript get the markup style, their text the string style. */
  public static void registerHtmlMarkup(IElementType @NotNull [] markupElements, IElementType @NotNull [] textElements) {
    // These writes go to the static map, so they affect every highlighter, including ones already
    // created. If a token appears in both arrays, the text loop runs second and the string style
    // wins.
    for (IElementType type : markupElements) ourKeys.put(type, JS_MARKUP);
    for (IElementType type : textElements) ourKeys.put(type, JS_STRING);
  }

  /** The style of each token type (the first layer of attributes). */
  public @NotNull Map<IElementType, TextAttributesKey> getKeys1() {
    // Returns the shared map itself, so a change made through it reaches every highlighter.
    return ourKeys;
  }

  /** The second layer of attributes laid over the first: none here. */
  public @NotNull Map<IElementType, TextAttributesKey> getKeys2() {
    // An immutable empty map.
    return java.util.Collections.emptyMap();
  }

  @Override
  public @NotNull Lexer getHighlightingLexer() {
    // A new lexer on each call, so no lexer state is shared between callers.
    return new JSFlexAdapter(myDialectOptionsHolder, myHighlightMode);
  }

  @Override
  public TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType) {
    // ConcurrentHashMap rejects a null key, hence the null check. A null or unmapped token leads
    // to pack with two nulls, which gives an empty array, provided getMappedKey passes null
    // through as it does here.
    return pack(tokenType == null ? null : getMappedKey(ourKeys.get(tokenType)), null);
  }

  /** The keywords this highlighter shows in the keyword style. */
  public @NotNull TokenSet getKeywords() {
    return JSKeywordSets.KEYWORDS;
  }

  /** The style this dialect shows in place of a JavaScript style; JavaScript itself keeps it. */
  public TextAttributesKey getMappedKey(TextAttributesKey original) {
    // Gets null for tokens with no style, so overrides must accept null.
    return original;
  }
}
