// Stand-in for the host: the generated lexer of the JSX option holder (JavaScript and ECMAScript 6 with markup), which
// the option holder loads by name; its specification is not in the tree, so it reads no token, like its base.
package com.intellij.lang.javascript;

import java.io.Reader;

public class _JSXLexer extends _JavaScriptLexer {
  public _JSXLexer(Reader in, boolean highlightMode) {
    super(in, highlightMode);
  }
}
