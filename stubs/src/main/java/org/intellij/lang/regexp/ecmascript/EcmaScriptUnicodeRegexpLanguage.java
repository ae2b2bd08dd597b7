// Stand-in for the host: the language of an ECMAScript regular expression with the unicode flag.
package org.intellij.lang.regexp.ecmascript;

import com.intellij.lang.Language;

public final class EcmaScriptUnicodeRegexpLanguage extends Language {
  public static final EcmaScriptUnicodeRegexpLanguage INSTANCE = new EcmaScriptUnicodeRegexpLanguage();

  private EcmaScriptUnicodeRegexpLanguage() {
    super("ECMAScript Unicode Regexp");
  }
}
