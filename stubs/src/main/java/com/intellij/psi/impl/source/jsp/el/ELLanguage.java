// Stand-in for the host: the Expression Language (EL) of the host's JSP support.
package com.intellij.psi.impl.source.jsp.el;

import com.intellij.lang.Language;

public class ELLanguage extends Language {
  public static final ELLanguage INSTANCE = new ELLanguage();

  private ELLanguage() {
    super("EL");
  }
}
