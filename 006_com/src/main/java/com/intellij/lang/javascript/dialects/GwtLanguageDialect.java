package com.intellij.lang.javascript.dialects;

import com.intellij.lang.DependentLanguage;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;

/**
 * The dialect of JavaScript written for GWT, lexed with the GWT options.
 */
public class GwtLanguageDialect extends JSLanguageDialect implements DependentLanguage {
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.GWT;

  public GwtLanguageDialect() {
    super("GWT JavaScript", DIALECT_OPTION_HOLDER);
  }

  /** An extension of its own, so that plain ".js" files never take this dialect. */
  @Override
  public String getFileExtension() {
    return "gwt";
  }
}
