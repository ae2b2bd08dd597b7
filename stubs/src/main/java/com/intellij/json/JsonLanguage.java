// Stand-in for the host: the JSON language (its id kept apart from the JavaScript plug-in's own JSON dialect).
package com.intellij.json;

import com.intellij.lang.Language;

public class JsonLanguage extends Language {
  public static final JsonLanguage INSTANCE = new JsonLanguage();

  protected JsonLanguage() {
    super("Json");
  }
}
