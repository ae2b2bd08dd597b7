// Stand-in for the host: the Slim plug-in's lexer (its generated scanner is not here: it yields no tokens).
package org.jetbrains.plugins.slim.lexer;

import com.intellij.lexer.Lexer;

public class SlimLexer extends Lexer {
  /** The level is the program's SlimLanguageLevel, which the stand-ins cannot name. */
  public SlimLexer(Enum<?> languageLevel, boolean highlighting) {
  }
}
