/*
 * Supplies the highlighter through the lazy single-instance factory base, which calls
 * createHighlighter to build it; the highlighter is a JSHighlighter given the ECMAScript 6 dialect
 * options and adds nothing of its own.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.openapi.fileTypes.SingleLazyInstanceSyntaxHighlighterFactory;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import org.jetbrains.annotations.NotNull;

/** The syntax highlighter of ECMAScript 6 and of the dialects built on it (e.g. Flow). */
public class ECMA6SyntaxHighlighterFactory extends SingleLazyInstanceSyntaxHighlighterFactory {
  @Override
  protected @NotNull SyntaxHighlighter createHighlighter() {
    // Passes the ECMA_6 dialect options to the shared JavaScript highlighter.
    return new ECMA6SyntaxHighlighter(DialectOptionHolder.ECMA_6);
  }

  /**
   * It is public and takes any option holder, so a dialect built on ECMAScript 6 can reuse it with
   * its own options.
   */
  public static class ECMA6SyntaxHighlighter extends JSHighlighter {
    public ECMA6SyntaxHighlighter(@NotNull DialectOptionHolder dialectOptionsHolder) {
      super(dialectOptionsHolder);
    }
  }
}
