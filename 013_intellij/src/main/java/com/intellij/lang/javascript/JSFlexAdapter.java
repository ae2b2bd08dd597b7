/*
 * Wraps a dialect's generated JavaScript lexer and merges runs of tokens into single tokens
 * through a shared merge function. The state it reports packs the generated lexer's nested block
 * count above the wrapped lexer's own state. The start method unpacks both values, so lexing can
 * resume from a saved state.
 */
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergeFunction;
import com.intellij.lexer.MergingLexerAdapterBase;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public final class JSFlexAdapter extends MergingLexerAdapterBase {
  public static final MyMergeFunction MERGE_FUNCTION = new MyMergeFunction();

  public JSFlexAdapter(@NotNull DialectOptionHolder optionHolder) {
    this(optionHolder, false);
  }

  public JSFlexAdapter(@NotNull DialectOptionHolder optionHolder, boolean highlightMode) {
    super(new FlexAdapter(optionHolder.createLexer(highlightMode)));
  }

  private _JavaScriptLexer getFlex() {
    return (_JavaScriptLexer)((FlexAdapter)getOriginal()).getFlex();
  }

  public MergeFunction getMergeFunction() {
    return MERGE_FUNCTION;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    // The low five bits carry the wrapped lexer's state and the higher bits the nested block
    // count; for example, an initial state of 67 gives state 3 and a count of 2.
    super.start(buffer, startOffset, endOffset, initialState & 0x1F);
    getFlex().clearState(initialState >> 5);
  }

  @Override
  public int getState() {
    // This reverses the unpacking in start: state 3 with two nested blocks is reported as 3 + (2
    // << 5) = 67.
    return super.getState() + (getFlex().getNestedBlocksCount() << 5);
  }

  private static class MyMergeFunction implements MergeFunction {
    public IElementType merge(IElementType type, Lexer originalLexer) {
      if (type == JSTokenTypes.XML_JS_SCRIPT) {
        // Balance starts at one, so tokens are consumed until the first unmatched "}" or the end
        // of input; braces inside template parts are not counted.
        int balance = 1;
        while (true) {
          final IElementType t = originalLexer.getTokenType();
          final String tokenText = originalLexer.getTokenText();
          if (t == null) {
            break;
          }
          originalLexer.advance();
          if (t != JSTokenTypes.STRING_TEMPLATE_PART && "{".equals(tokenText)) balance++;
          if (t != JSTokenTypes.STRING_TEMPLATE_PART && "}".equals(tokenText)) balance--;
          if (balance == 0) {
            break;
          }
        }
      }
      else if (type == JSTokenTypes.STRING_LITERAL_PART) {
        // All following parts are merged into the resulting STRING_LITERAL.
        while (originalLexer.getTokenType() == type) {
          originalLexer.advance();
        }
        return JSTokenTypes.STRING_LITERAL;
      } else if (type==JSTokenTypes.HEREDOC_BODY || type == JSTokenTypes.XML_TAG_CONTENT || type == JSTokenTypes.STRING_TEMPLATE_PART) {
        while(originalLexer.getTokenType() == type) {
          originalLexer.advance();
        }
      }

      return type;
    }
  }
}
