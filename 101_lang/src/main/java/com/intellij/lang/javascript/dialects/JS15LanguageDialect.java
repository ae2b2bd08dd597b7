/*
 * A deprecated JavaScript 1.5 dialect, marked for removal, that also acts as a dependent language.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.DependentLanguage;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;

@Deprecated(forRemoval = true)
public class JS15LanguageDialect extends JSLanguageDialect implements DependentLanguage {

  public JS15LanguageDialect() {
    // Unlike the JSX dialect, this passes no third ECMAScript argument to the superclass.
    super("JavaScript 1.5", DialectOptionHolder.JS_1_5);
  }
}
