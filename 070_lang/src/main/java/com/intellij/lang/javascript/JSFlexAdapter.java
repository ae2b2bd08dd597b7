/*
 * Wraps the generated JavaScript lexer and merges runs of fragment tokens into single tokens. Its
 * state integer packs two values: the low five bits hold the wrapped lexer's state, and the higher
 * bits hold the nested block count. A value from getState must therefore be passed back to start
 * to restore both.
 */
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergeFunction;
import com.intellij.lexer.MergingLexerAdapterBase;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public final class JSFlexAdapter extends MergingLexerAdapterBase {
  private final MyMergeFunction myMergeFunction = new MyMergeFunction();

  public JSFlexAdapter(@NotNull DialectOptionHolder optionHolder) {
    this(optionHolder, false);
  }

  public JSFlexAdapter(@NotNull DialectOptionHolder optionHolder, boolean highlightMode) {
    super(new FlexAdapter(optionHolder.createLexer(highlightMode)));
  }

  private _JavaScriptLexer getFlex() {
    return (_JavaScriptLexer)((FlexAdapter)getOriginal()).getFlex();
  }

  @Override
  public MergeFunction getMergeFunction() {
    return myMergeFunction;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    // Example: a state of 67 splits into lexer state 67 & 0x1F = 3 and nested block count 67 >> 5
    // = 2, which clearState restores after super.start.
    super.start(buffer, startOffset, endOffset, initialState & 0x1F);
    getFlex().clearState(initialState >> 5);
  }

  @Override
  public int getState() {
    // This is the inverse of start: 3 + (2 << 5) = 67. The packing round-trips only while the base
    // state stays below 32, because a larger value spills into the count bits.
    return super.getState() + (getFlex().getNestedBlocksCount() << 5);
  }

  private static class MyMergeFunction implements MergeFunction {
    @Override
    public IElementType merge(IElementType type, Lexer originalLexer) {
      // A string part is reported as a whole STRING_LITERAL, absorbing every directly
      // following part of the same type.
      if (type == JSTokenTypes.STRING_LITERAL_PART) {
        while (originalLexer.getTokenType() == type) {
          originalLexer.advance();
        }
        return JSTokenTypes.STRING_LITERAL;
      }
      // Runs of these types collapse into one token that keeps its own type, unlike string parts,
      // which become STRING_LITERAL; any other type passes through unchanged.
      if (type == JSTokenTypes.HEREDOC_BODY || type == JSTokenTypes.XML_TAG_CONTENT || type == JSTokenTypes.STRING_TEMPLATE_PART) {
        while (originalLexer.getTokenType() == type) {
          originalLexer.advance();
        }
      }
      return type;
    }
  }
}
