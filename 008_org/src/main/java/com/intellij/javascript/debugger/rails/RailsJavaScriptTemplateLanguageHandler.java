/*
 * Tells the JavaScript debugger's breakpoint support that RHTML and Haml files are templates, by
 * matching the language of a language-backed file type.
 */
package com.intellij.javascript.debugger.rails;

import com.intellij.javascript.debugger.breakpoints.JavaScriptTemplateLanguageHandler;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;

public class RailsJavaScriptTemplateLanguageHandler extends JavaScriptTemplateLanguageHandler {
  @Override
  public boolean isTemplateFileType(@NotNull FileType fileType) {
    if (!(fileType instanceof LanguageFileType)) {
      return false;
    }
    Language language = ((LanguageFileType)fileType).getLanguage();
    // Languages are compared by identity, and findLanguageByID gives null for an unregistered ID,
    // so such an ID simply fails to match.
    return language == Language.findLanguageByID("RHTML") || language == Language.findLanguageByID("Haml");
  }
}
