/*
 * Defines the file type for Flow JavaScript files as one shared instance with a private
 * constructor. It ties the dialect JavaScriptSupportLoader.FLOW_JS to the name, localized texts,
 * default extension and icon the IDE shows. The same dialect goes to the superclass and comes back
 * from getDefaultLanguage.
 */
package com.intellij.lang.javascript;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.types.JavaScriptDialectFileType;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class FlowJSFileType extends LanguageFileType implements JavaScriptDialectFileType  {
  public static final LanguageFileType INSTANCE = new FlowJSFileType();

  private FlowJSFileType() {
    super(JavaScriptSupportLoader.FLOW_JS);
  }

  @Override
  @NotNull
  public String getName() {
    return "Flow";
  }

  @Override
  @NotNull
  public String getDescription() {
    return JavaScriptFrontBackBundle.message("filetype.flow.description");
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return JavaScriptFrontBackBundle.message("filetype.flow.display.name");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    // Returned without a leading dot, so the whole suffix is "js.flow".
    return "js.flow";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.JavaScript;
  }

  @NotNull
  @Override
  public JSLanguageDialect getDefaultLanguage() {
    return JavaScriptSupportLoader.FLOW_JS;
  }
}
