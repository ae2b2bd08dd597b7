package org.jetbrains.plugins.slim.lexer;

import com.intellij.lexer.FlexAdapter;
import org.jetbrains.plugins.slim.psi.SlimLanguageLevel;

/**
 * The Slim lexer: the scanner that JFlex makes from _SlimLexer.flex. Both language levels and the
 * highlighting and parsing uses get the same tokens.
 */
public class SlimLexer extends FlexAdapter {
  public SlimLexer(SlimLanguageLevel languageLevel, boolean highlighting) {
    super(new _SlimLexer((java.io.Reader)null));
  }
}
