package com.intellij.thymeleaf.lang;

import com.intellij.lang.Language;

/**
 * The language of Thymeleaf expressions, injected into template attributes.
 */
public final class ThymeleafLanguage extends Language {
  public static final ThymeleafLanguage INSTANCE = new ThymeleafLanguage();

  private ThymeleafLanguage() {
    super("Thymeleaf");
  }
}
