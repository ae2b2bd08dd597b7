/*
 * Packs two values into the single int state that the lexer framework stores between restarts: the
 * JavaScript lexer's base state and its nested block count. The base state occupies the low five
 * bits, values 0 to 31, and the count is shifted above them.
 */
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.FlexLexer;

import org.jetbrains.annotations.NotNull;

public final class JSFlexAdapter extends FlexAdapter{
  private static final int BASE_STATE_MASK = 0x1f;
  private static final int NESTED_BLOCKS_COUNT_SHIFT = 5;
  public JSFlexAdapter(DialectOptionHolder option) {
    this(new _JavaScriptLexer(false, option));
  }

  public JSFlexAdapter(FlexLexer flex) {
    super(flex);
    assert flex instanceof _JavaScriptLexer;
  }

    @Override
    public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
      // Unpacks the state that getState built. For example, 67 gives 67 & 31 = 3 as the base state
      // and 67 >> 5 = 2 as the nested count.
      super.start(buffer, startOffset, endOffset, initialState & BASE_STATE_MASK);
      ((_JavaScriptLexer)getFlex()).setNestedBlocksCount(initialState >> NESTED_BLOCKS_COUNT_SHIFT);
    }

    @Override
    public int getState() {
      // A base state of 3 with 2 nested blocks packs as 3 + (2 << 5) = 67. The addition holds only
      // while the base state stays below 32.
      return super.getState() + (((_JavaScriptLexer)getFlex()).getNestedBlocksCount() << NESTED_BLOCKS_COUNT_SHIFT);
    }
  }
