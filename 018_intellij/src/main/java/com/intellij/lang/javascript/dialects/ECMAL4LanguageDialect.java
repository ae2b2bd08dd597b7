package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;

/**
 * The dialect of ECMAScript level 4 (ActionScript), lexed with the ECMA_4 options.
 */
public final class ECMAL4LanguageDialect extends JSLanguageDialect {
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.ECMA_4;
  /** Must stay after DIALECT_OPTION_HOLDER, which the constructor reads. */
  private static final ECMAL4LanguageDialect INSTANCE = new ECMAL4LanguageDialect();

  private ECMAL4LanguageDialect() {
    super("ECMA Script Level 4", DIALECT_OPTION_HOLDER);
  }

  public static ECMAL4LanguageDialect getInstance() {
    return INSTANCE;
  }
}
