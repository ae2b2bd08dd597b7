/*
 * Defines the ECMAScript 6 dialect, registered under that display name with the ECMA_6 option
 * holder and the "js" file extension.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;

public class ECMA6LanguageDialect extends JSLanguageDialect
{
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.ECMA_6;

  public ECMA6LanguageDialect() {
    super("ECMAScript 6", DIALECT_OPTION_HOLDER);
  }

  @Override
  public String getFileExtension() {
    return "js";
  }
}
