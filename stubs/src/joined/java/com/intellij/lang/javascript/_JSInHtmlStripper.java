// Stand-in for the generated lexer engine the tree lacks that strips HTML wrapping from script text: it gives the whole range as one XML_JS_TEXT token.
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;

public class _JSInHtmlStripper implements FlexLexer {
  private int myState;
  private int myTokenStart;
  private int myTokenEnd;
  private int myEnd;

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
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  @Override
  public IElementType advance() {
    if (myTokenEnd >= myEnd) return null;
    myTokenStart = myTokenEnd;
    myTokenEnd = myEnd;
    return JSTokenTypes.XML_JS_TEXT;
  }

  @Override
  public void reset(CharSequence buf, int start, int end, int initialState) {
    myTokenStart = myTokenEnd = start;
    myEnd = end;
    myState = initialState;
  }
}
