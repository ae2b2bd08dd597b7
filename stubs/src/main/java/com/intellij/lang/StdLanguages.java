// Stand-in for the host: the standard languages.
package com.intellij.lang;

import com.intellij.lang.Language;

public final class StdLanguages {
  public static final Language JSPX = new Language("JSPX") { };
}
