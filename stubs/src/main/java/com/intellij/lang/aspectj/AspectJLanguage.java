// Stand-in for the host: the AspectJ language (a dialect of Java).
package com.intellij.lang.aspectj;

import com.intellij.lang.Language;

public final class AspectJLanguage extends Language {
  public static final AspectJLanguage INSTANCE = new AspectJLanguage();

  private AspectJLanguage() {
    super("AspectJ");
  }
}
