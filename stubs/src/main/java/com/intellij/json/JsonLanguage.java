// Stand-in for the host: the JSON language (id JSON, as the descriptor names it), read by the host's own parser definition.
package com.intellij.json;

import com.intellij.lang.Language;

public class JsonLanguage extends Language {
  public static final JsonLanguage INSTANCE = new JsonLanguage();

  static {
    com.intellij.lang.LanguageParserDefinitions.INSTANCE.addExplicitExtension(INSTANCE, new JsonParserDefinition());
  }

  protected JsonLanguage() {
    super("JSON");
  }
}
