// Stand-in for the host: tells minified style and script text from hand-written text.
package com.intellij.psi.css;

import com.intellij.lang.ParserDefinition;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

public final class MinifiedFilesUtil {
  private MinifiedFilesUtil() {
  }

  /** The stand-in holds no lexer-driven detection and reports no text as minified. */
  public static boolean isMinified(@NotNull CharSequence fileContent,
                                   ParserDefinition parserDefinition,
                                   @NotNull TokenSet noWSRequireBeforeTokenSet,
                                   @NotNull TokenSet noWSRequireAfterTokenSet,
                                   @NotNull TokenSet stringLiteralElements) {
    return false;
  }

  /** The same check over the text a started lexer holds; the stand-in reports no text as minified. */
  public static boolean isMinified(@NotNull com.intellij.lexer.Lexer lexer, ParserDefinition parserDefinition,
                                   @NotNull TokenSet noWSRequireAfterTokenSet) {
    return false;
  }
}
