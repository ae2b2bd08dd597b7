/*
 * Gives Slim highlighting that also colors embedded Ruby, building a fresh
 * RubySlimHighlightingLexer from the stored code style settings on each call.
 */
package org.jetbrains.plugins.slim;

import com.intellij.lexer.Lexer;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;

public class RubySlimSyntaxHighlighter extends SlimSyntaxHighlighter {
  private final CodeStyleSettings myCodeStyleSettings;

  public RubySlimSyntaxHighlighter(CodeStyleSettings codeStyleSettings) {
    myCodeStyleSettings = codeStyleSettings;
  }

  @NotNull
  public Lexer getHighlightingLexer() {
    RubySlimHighlightingLexer rubySlimHighlightingLexer = new RubySlimHighlightingLexer(myCodeStyleSettings);
    return rubySlimHighlightingLexer;
  }
}
