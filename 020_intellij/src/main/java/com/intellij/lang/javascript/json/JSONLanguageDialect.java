/*
 * Defines the JSON dialect of JavaScript as a shared singleton that reports "json" as its file
 * extension and passes its display name and "application/json" to the base dialect.
 */
package com.intellij.lang.javascript.json;

import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavascriptLanguage;

import org.jetbrains.annotations.NonNls;

public class JSONLanguageDialect extends JSLanguageDialect {
  public static final JSLanguageDialect JSON = new JSONLanguageDialect();

  @NonNls public static final String JSON_FILE_EXTENSION = "json";

  @Override
  public String getFileExtension() {
    return JSON_FILE_EXTENSION;
  }

  public JSONLanguageDialect() {
    super("JSON", JavascriptLanguage.DIALECT_OPTION_HOLDER, "application/json");
  }
}
