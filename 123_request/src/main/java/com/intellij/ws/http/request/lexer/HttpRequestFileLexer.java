/*
 * Lexes HTTP request files by running the generated flex lexer and then reshaping its tokens.
 * Intermediate whitespace is reported as ordinary whitespace. A run of the same text-like token,
 * separated only by intermediate whitespace (or, for message text, by any whitespace), is fused
 * into one token.
 */
package com.intellij.ws.http.request.lexer;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.LexerPosition;
import com.intellij.lexer.MergeFunction;
import com.intellij.lexer.MergingLexerAdapterBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import static com.intellij.ws.http.request.psi.HttpRequestElementTypes.*;

public class HttpRequestFileLexer extends MergingLexerAdapterBase {
  /**
   * The merge function keeps no state of its own, so one instance per lexer is enough for every
   * call.
   */
  private final MergeFunction myMergeFunction = new HttpWhitespaceMergeFunction();

  public HttpRequestFileLexer() {
    super(new FlexAdapter(new _HttpRequestFileLexer()));
  }

  @Override
  public MergeFunction getMergeFunction() {
    return myMergeFunction;
  }

  private static class HttpWhitespaceMergeFunction implements MergeFunction {
    private static TokenSet TO_MERGE = TokenSet.create(MESSAGE_TEXT,
                                                       HANDLER_SCRIPT,
                                                       SEGMENT,
                                                       QUERY_NAME,
                                                       QUERY_VALUE);

    @Override
    public IElementType merge(IElementType type, final Lexer originalLexer) {
      if (type == INTERMEDIATE_WHITESPACE) return TokenType.WHITE_SPACE;
      if (TO_MERGE.contains(type)) {
        // When merge is called, the lexer is already at the token after the first one. Trace for
        // MESSAGE_TEXT, WHITE_SPACE, MESSAGE_TEXT, WHITE_SPACE, GET: the first whitespace is
        // skipped and the second text is consumed. The next whitespace is skipped, but GET follows
        // it, so the lexer is restored to before that whitespace.
        while (true) {
          IElementType tokenType = originalLexer.getTokenType();
          if (type == tokenType || continueMerge(type, tokenType)) {
            final LexerPosition position = originalLexer.getCurrentPosition();
            while (continueMerge(type, tokenType)) {
              originalLexer.advance();
              tokenType = originalLexer.getTokenType();
            }
            if (tokenType == type) {
              originalLexer.advance();
            }
            else {
              // Whitespace not followed by the same token type is handed back, so it stays a
              // separate token after the merged run.
              originalLexer.restore(position);
              break;
            }
          }
          else {
            break;
          }
        }
      }
      return type;
    }

    private static boolean continueMerge(final IElementType original, IElementType next) {
      // Message text also absorbs ordinary whitespace; the other merged types join only across
      // intermediate whitespace or when directly adjacent.
      if (original == MESSAGE_TEXT && next == TokenType.WHITE_SPACE) return true;
      return next == INTERMEDIATE_WHITESPACE;
    }
  }
}
