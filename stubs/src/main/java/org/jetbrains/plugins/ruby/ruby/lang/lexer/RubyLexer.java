// Stand-in for the host: the Ruby engine's lexer (its scanner is not here: it yields no tokens).
package org.jetbrains.plugins.ruby.ruby.lang.lexer;

import com.intellij.lexer.Lexer;
import org.jetbrains.plugins.ruby.ruby.sdk.LanguageLevel;

public class RubyLexer extends Lexer {
  public RubyLexer(LanguageLevel languageLevel) {
  }
}
