// Stand-in for the host: the base of the generated JavaScript lexers, whose specification the tree lacks; it reads no token.
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;

import java.io.Reader;

public class _JavaScriptLexer implements FlexLexer {
  private int myState;
  private int myNestedBlocksCount;
  private int myEnd;

  public _JavaScriptLexer(Reader in, boolean highlightMode) {
  }

  public void clearState(int nestedBlocksCount) {
    myNestedBlocksCount = nestedBlocksCount;
  }

  public int getNestedBlocksCount() {
    return myNestedBlocksCount;
  }

  @Override
  public void yybegin(int state) {
    myState = state;
  }

  @Override
  public int yystate() {
    return myState;
  }

  @Override
  public int getTokenStart() {
    return myEnd;
  }

  @Override
  public int getTokenEnd() {
    return myEnd;
  }

  @Override
  public IElementType advance() {
    return null;
  }

  @Override
  public void reset(CharSequence buf, int start, int end, int initialState) {
    myEnd = end;
    myState = initialState;
  }
}
