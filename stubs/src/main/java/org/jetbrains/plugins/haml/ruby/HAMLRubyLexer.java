// Stand-in for the host: the lexer of the Ruby code inside a Haml file.
package org.jetbrains.plugins.haml.ruby;

import com.intellij.lexer.Lexer;

public class HAMLRubyLexer extends Lexer {
  /** The indent of the Haml line holding the offset (none here). */
  public int getIndent(int offset) {
    return 0;
  }
}
