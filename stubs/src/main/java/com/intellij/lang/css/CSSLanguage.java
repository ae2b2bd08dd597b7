// Stand-in for the host: the CSS language (base of LESS, Sass and SCSS).
package com.intellij.lang.css;

import com.intellij.lang.Language;

public class CSSLanguage extends Language {
  public static final CSSLanguage INSTANCE = new CSSLanguage();

  protected CSSLanguage() {
    super("CSS");
  }
}
