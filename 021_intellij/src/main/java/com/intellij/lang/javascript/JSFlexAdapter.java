/*
 * Wraps the generated JavaScript lexer in a merging adapter that joins runs of fragment tokens and
 * keeps a nested-block count inside the integer lexer state. start splits an incoming state into
 * the base bits, passed to the wrapped lexer, and the count, passed to clearState; getState packs
 * them back together. The anonymous lexer override scans ahead to decide whether to lex a tag.
 */
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergeFunction;
import com.intellij.lexer.MergingLexerAdapterBase;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class JSFlexAdapter extends MergingLexerAdapterBase {

  /**
   * The base state uses the low five bits (mask 31); for example state 70 = 64 + 6 splits into
   * base 6 and nested count 2.
   */
  private static final int NESTED_BLOCKS_COUNT_SHIFT = 5;
  private static final int BASE_STATE_MASK = (1 << NESTED_BLOCKS_COUNT_SHIFT) - 1;

  public static final MyMergeFunction MERGE_FUNCTION = new MyMergeFunction();

  public JSFlexAdapter(@NotNull DialectOptionHolder optionHolder) {
    this(optionHolder, false);
  }

  public JSFlexAdapter(@NotNull DialectOptionHolder optionHolder, boolean highlightMode) {
    super(new FlexAdapter(new _JavaScriptLexer(null, highlightMode, optionHolder) {
      @Override
      protected boolean doShouldLexTag() throws IOException {
        // Skips identifier names, comments, whitespace, commas, `+` and `-`.
        IElementType next = advance();

        while(JSKeywordSets.IDENTIFIER_NAMES.contains(next) ||
              JSTokenTypes.COMMENTS_AND_WHITESPACES.contains(next) ||
              next == JSTokenTypes.COMMA ||
              next == JSTokenTypes.PLUS ||
              next == JSTokenTypes.MINUS
            ) {
          // Once `extends` is reached, the answer depends only on whether the next non-whitespace
          // token is `=`.
          if (next == JSTokenTypes.EXTENDS_KEYWORD) {
            next = advance();
            while(JSTokenTypes.PARSER_WHITE_SPACE_TOKENS.contains(next)) {
              next = advance();
            }

            return next == JSTokenTypes.EQ;
          }

          next = advance();
        }
        // When the run ends in `>` followed by `(`, as in `T>(`, no tag is lexed.
        boolean looksLikeGenericParameters = next == JSTokenTypes.GT;

        if (looksLikeGenericParameters) {
          next = advance();
          while(JSTokenTypes.PARSER_WHITE_SPACE_TOKENS.contains(next)) {
            next = advance();
          }
          if (next == JSTokenTypes.LPAR) return false;
        }

        return true;
      }
    }));
  }

  private _JavaScriptLexer getFlex() {
    return (_JavaScriptLexer)((FlexAdapter)getOriginal()).getFlex();
  }

  @Override
  public MergeFunction getMergeFunction() {
    return MERGE_FUNCTION;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    super.start(buffer, startOffset, endOffset, initialState & BASE_STATE_MASK);
    // Continuing the example, 70 >> 5 gives a nested count of 2.
    getFlex().clearState(initialState >> NESTED_BLOCKS_COUNT_SHIFT);
  }

  @Override
  public int getState() {
    // nested block count is packed above the base lexer state bits
    return super.getState() + (getFlex().getNestedBlocksCount() << NESTED_BLOCKS_COUNT_SHIFT);
  }

  /**
   * Merges tokens which never get returned directly by {@link #getTokenType()}:
   * embedded script parts up to the matching closing brace, string literal parts,
   * heredoc bodies, tag content and string template parts.
   *
   * @see MergingLexerAdapterBase
   */
  private static class MyMergeFunction implements MergeFunction {
    @Override
    public IElementType merge(IElementType type, Lexer originalLexer) {
      if (type == JSTokenTypes.XML_JS_SCRIPT) {
        // Starts at 1 for the brace already open. The loop consumes script tokens until the
        // matching `}` brings the balance to 0 or a token of another type appears.
        int braceBalance = 1;

        while (true) {
          IElementType tokenType = originalLexer.getTokenType();
          // The text is read before advance, which moves the lexer to the next token.
          String text = originalLexer.getTokenText();
          if (tokenType != JSTokenTypes.XML_JS_SCRIPT) break;

          originalLexer.advance();
          if ("{".equals(text)) braceBalance++;
          if ("}".equals(text)) braceBalance--;
          if (braceBalance == 0) break;
        }
      } else if (type == JSTokenTypes.STRING_LITERAL_PART) {
        // All consecutive parts are absorbed, and the result is reported as a whole STRING_LITERAL.
        while (originalLexer.getTokenType() == type) {
          originalLexer.advance();
        }
        type = JSTokenTypes.STRING_LITERAL;
      } else if (type == JSTokenTypes.HEREDOC_BODY || type == JSTokenTypes.XML_TAG_CONTENT || type == JSTokenTypes.STRING_TEMPLATE_PART) {
        // Collapses a run of the same fragment type into one token but keeps the type unchanged,
        // unlike string literal parts.
        while (originalLexer.getTokenType() == type){
          originalLexer.advance();
        }
      }
      return type;
    }
  }
}
