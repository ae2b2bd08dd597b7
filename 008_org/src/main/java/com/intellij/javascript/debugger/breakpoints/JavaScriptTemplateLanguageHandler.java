package com.intellij.javascript.debugger.breakpoints;

import com.intellij.openapi.fileTypes.FileType;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the JavaScript debugger which file types are templates that hold JavaScript, so that
 * breakpoints can be set in them.
 */
public abstract class JavaScriptTemplateLanguageHandler {
  public abstract boolean isTemplateFileType(@NotNull FileType fileType);
}
