/*
 * Describes the file type of the JSX Harmony dialect: its display name and description, the jsx
 * default extension, and the JavaScript icon that the ES6 file type also uses. The dialect
 * constant passed to the superclass is the one returned as the default language.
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
 * Singleton file type of the JSX_HARMONY dialect.
 */
public final class JSXHarmonyFileType extends LanguageFileType implements JavaScriptDialectFileType {
  /**
   * The constructor is private, so this is the one instance there is.
   */
  public static final LanguageFileType INSTANCE = new JSXHarmonyFileType();

  private JSXHarmonyFileType() {
    super(JavaScriptSupportLoader.JSX_HARMONY);
  }

  @Override
  @NotNull
  public String getName() {
    return "JSX Harmony";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "JSX Harmony files";
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    // Returned without a leading dot, as the platform expects.
    return "jsx";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.JavaScript;
  }

  @NotNull
  @Override
  public JSLanguageDialect getDefaultLanguage() {
    return JavaScriptSupportLoader.JSX_HARMONY;
  }
}
