package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.JSLanguageDialect;

import org.jetbrains.annotations.NotNull;

/**
 * A file type of a JavaScript dialect: its files are read in that dialect unless the project says
 * otherwise.
 */
public interface JavaScriptDialectFileType {
  @NotNull
  JSLanguageDialect getDefaultLanguage();
}
