/*
 * Shared helpers for the JavaScript parser. The dialect checks read a DialectOptionHolder stored
 * on the PsiBuilder under JS_DIALECT_KEY, so every subclass sees the same dialect as the builder.
 * The static linefeed checks walk raw whitespace and comment tokens on either side of the current
 * token, looking for a line terminator. The binders decide whether a preceding doc comment becomes
 * part of the element being closed. Subclasses share the wrapped parser's builder, and identifier
 * checks beyond IDENTIFIER are delegated to that parser.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesAndCommentsBinder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

import static com.intellij.lang.javascript.JSTokenTypes.*;

public class JavaScriptParserBase<T extends JavaScriptParser> {

  public enum ForceContext { Type, TypeAllowEmpty, Parameter }
  public static final Key<DialectOptionHolder> JS_DIALECT_KEY = Key.create("JS_DIALECT");
  public static final Key<ForceContext> FORCE_CONTEXT_KEY = Key.create("FORCE_CONTEXT");
  public static int MAX_TREE_DEPTH = 100;
  protected final PsiBuilder builder;
  protected final T myJavaScriptParser;

  /**
   * The builder is taken from the wrapped parser, so this helper and the parser advance the same
   * token stream.
   */
  protected JavaScriptParserBase(T myJavaScriptParser) {
    this.builder = myJavaScriptParser.builder;
    this.myJavaScriptParser = myJavaScriptParser;
  }

  /**
   * A missing token (end of input), RBRACE or OR_RBRACE counts as preceded by a linefeed without
   * scanning; any other token triggers a backward scan.
   */
  public static boolean hasSemanticLinefeedBefore(PsiBuilder builder) {
    IElementType tokenType = builder.getTokenType();
    if (tokenType != null && tokenType != RBRACE && tokenType != OR_RBRACE) {
      return hasSemanticLinefeed(builder, true);
    }

    return true;
  }

  public static boolean hasSemanticLinefeedAfter(PsiBuilder builder) {
    return hasSemanticLinefeed(builder, false);
  }

  private static boolean hasSemanticLinefeed(PsiBuilder builder, boolean before) {
    int at = before ? -1 : 1;
    IElementType b = builder.rawLookup(at);
    while (b == WHITE_SPACE || b == HEREDOC_BOUND || COMMENTS.contains(b)) {
      int start = builder.rawTokenTypeStart(at);
      // A raw token's end offset is the start of the following raw token, measured in the original
      // text.
      int end = builder.rawTokenTypeStart(at + 1);
      CharSequence sequence = builder.getOriginalText();

      while (start < end) {
        char ch = sequence.charAt(start);
        // line terminators
        if (ch == '\n' || ch == '\u2028' || ch == '\u2029' || ch == '\r') return true;
        ++start;
      }
      // Step one more token in the same direction.
      b = builder.rawLookup(at += before ? -1 : 1);
    }
    return false;
  }

  /**
   * With true, the binder attaches a doc comment across blank lines. With false, whitespace
   * holding more than one '\n' stops the search, so a detached doc comment stays outside.
   */
  protected static final WhitespacesAndCommentsBinder INCLUDE_DOC_COMMENT_AT_LEFT = new JSDocBinder(true);
  protected static final WhitespacesAndCommentsBinder INCLUDE_DOC_COMMENT_AT_LEFT_NO_EXTRA_LINEBREAK = new JSDocBinder(false);
  /** Binds no trailing whitespace or comment to the element. */
  protected static final WhitespacesAndCommentsBinder DO_NOT_INCLUDE_ANYTHING_AT_RIGHT = (tokens, atStreamEdge, getter) -> 0;


  /**
   * On a match the token is consumed. Otherwise an error is reported at the current token without
   * advancing, which leaves recovery to the caller.
   */
  protected static boolean checkMatches(final PsiBuilder builder, final IElementType token, @PropertyKey(resourceBundle = "messages.JavaScriptBundle") @NonNls final String errorMessageKey) {
    if (builder.getTokenType() == token) {
      builder.advanceLexer();
      return true;
    }
    else {
      builder.error(JavaScriptBundle.message(errorMessageKey));
      return false;
    }
  }

  /**
   * The ECMA checks return false when no holder is set, while isJavaScript and isJSorTS return
   * true in that case.
   */
  protected boolean isECMAL4() {
    DialectOptionHolder holder = builder.getUserData(JS_DIALECT_KEY);
    return holder != null && holder.isECMA4;
  }

  protected boolean isECMA6() {
    DialectOptionHolder holder = builder.getUserData(JS_DIALECT_KEY);
    return holder != null && holder.isECMA6;
  }

  protected boolean isJavaScript() {
    DialectOptionHolder holder = builder.getUserData(JS_DIALECT_KEY);
    return holder == null || holder.isJavaScript();
  }

  protected boolean isJSorTS() {
    DialectOptionHolder holder = builder.getUserData(JS_DIALECT_KEY);
    return holder == null || holder.isJavaScript() || holder.isTypeScript;
  }

  protected @NotNull DialectOptionHolder getOptionHolder(@NotNull DialectOptionHolder def) {
    DialectOptionHolder holder = builder.getUserData(JS_DIALECT_KEY);
    return holder != null ? holder : def;
  }

  /**
   * IDENTIFIER is always accepted; every other token is judged by the wrapped parser.
   */
  protected boolean isIdentifierToken(IElementType token) {
    if (token == IDENTIFIER) return true;
    return myJavaScriptParser.isIdentifierToken(token);
  }

  private static final class JSDocBinder implements WhitespacesAndCommentsBinder {
    private final boolean myAllowExtraLineBreak;

    private JSDocBinder(boolean allowExtraLineBreak) {
      myAllowExtraLineBreak = allowExtraLineBreak;
    }

    @Override
    public int getEdgePosition(final List<? extends IElementType> tokens, final boolean atStreamEdge, TokenTextGetter getter) {
      int i = tokens.size() - 1;
      IElementType type = i >= 0 ? tokens.get(i) : null;
      while (type == WHITE_SPACE || type == END_OF_LINE_COMMENT) {
        if (!myAllowExtraLineBreak && type == WHITE_SPACE) {
          final CharSequence tokenText = getter.get(i);
          if (tokenText.chars().filter(c -> c == '\n').count() > 1) {
            break;
          }
        }
        type = --i >= 0 ? tokens.get(i) : null;
      }

      if (type == JSTokenTypes.DOC_COMMENT) {
        return i;
      }

      return tokens.size();
    }
  }
}
