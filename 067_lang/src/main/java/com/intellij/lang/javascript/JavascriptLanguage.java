package com.intellij.lang.javascript;

import com.intellij.lang.Language;

import org.jetbrains.annotations.NotNull;

public class JavascriptLanguage extends Language {
  /**
   * Shortcut to the E4X dialect settings.
   */
  public static final DialectOptionHolder E4X_OPTION_HOLDER = DialectOptionHolder.E4X;
  public static final JavascriptLanguage INSTANCE = new JavascriptLanguage();
  /**
   * The options of plain JavaScript, where no dialect is named (as for a file whose dialect is unknown).
   */
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.OTHER;

  protected JavascriptLanguage() {
    // "JavaScript" is the language ID; the rest are the MIME types mapped to this language.
    super("JavaScript", "text/javascript", "application/javascript", "application/x-javascript", "jscript", "javascript",
          "javascript1.2", "text/ecmascript", "application/ecmascript", "text/paperscript");
  }

  /** Whether plain JavaScript covers everything of the dialect: it is no dialect, so it covers none. */
  public boolean isAtLeast(@NotNull JSLanguageDialect dialect) {
    return false;
  }

  @Override
  public boolean isCaseSensitive() {
    return true;
  }
}
