/*
 * Defines the file type that binds files with the es6 default extension to the ECMAScript 6
 * dialect, with the name and description the IDE shows and the shared JavaScript icon. The same
 * dialect constant is handed to the superclass and returned as the default language, so the two
 * never differ.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.types.JavaScriptDialectFileType;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Singleton file type of the ECMA_SCRIPT_6 dialect.
 */
public final class ES6FileType extends LanguageFileType implements JavaScriptDialectFileType {
  /**
   * Callers can reach the type only through this field, since the constructor is private.
   */
  public static final LanguageFileType INSTANCE = new ES6FileType();

  private ES6FileType() {
    super(JavaScriptSupportLoader.ECMA_SCRIPT_6);
  }

  @Override
  @NotNull
  public String getName() {
    return "ECMAScript 6";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "ECMAScript 6 files";
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    // Returned without a leading dot, as the platform expects of default extensions.
    return "es6";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.JavaScript;
  }

  @NotNull
  @Override
  public JSLanguageDialect getDefaultLanguage() {
    return JavaScriptSupportLoader.ECMA_SCRIPT_6;
  }
}
