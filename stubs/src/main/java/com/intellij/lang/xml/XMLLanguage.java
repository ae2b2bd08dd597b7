// Stand-in for the host: the XML language.
package com.intellij.lang.xml;

import com.intellij.lang.Language;

public class XMLLanguage extends Language {
  public static final XMLLanguage INSTANCE = new XMLLanguage();

  protected XMLLanguage() {
    super("XML");
  }
}
