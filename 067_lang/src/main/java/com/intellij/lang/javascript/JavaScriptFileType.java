/*
 * Describes the JavaScript file type: its name, localized description, js extension and icon. On
 * demand it also lists every registered language file type whose language is JavaScript or derived
 * from it, except those whose default extension is as.
 */
package com.intellij.lang.javascript;

import com.google.common.collect.ImmutableList;
import com.intellij.icons.AllIcons;
import com.intellij.lang.Language;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.NotNullLazyValue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JavaScriptFileType extends LanguageFileType {
  /**
   * Computed once, on the first getFileTypesCompilableToJavaScript call, from the file types
   * registered at that moment; types registered later are not picked up.
   */
  private static final NotNullLazyValue<List<FileType>> ourFileTypesCompilableToJavaScript = new NotNullLazyValue<List<FileType>>() {
    @Override
    protected @NotNull List<FileType> compute() {
      List<FileType> fileTypes = new ArrayList<>();
      FileTypeRegistry fileTypeManager = FileTypeRegistry.getInstance();
      for (FileType registeredFileType : fileTypeManager.getRegisteredFileTypes()) {
        // Non-language file types are skipped, and so is any type whose default extension is as,
        // even if its language derives from JavaScript.
        if (!registeredFileType.getDefaultExtension().equals("as") && registeredFileType instanceof LanguageFileType) {
          Language language = ((LanguageFileType)registeredFileType).getLanguage();
          if (language.isKindOf(JavascriptLanguage.INSTANCE)) {
            fileTypes.add(registeredFileType);
          }
        }
      }
      // An empty result is logged as an error but still returned.
      if (fileTypes.isEmpty()) {
        Logger.getInstance(JavaScriptFileType.class).error("No file types compilable to JavaScript");
      }
      // An immutable copy, so callers cannot alter the cached list.
      return ImmutableList.copyOf(fileTypes);
    }
  };
  public static final JavaScriptFileType INSTANCE = new JavaScriptFileType();

  public static final String DEFAULT_EXTENSION = "js";

  public JavaScriptFileType() {
    super(JavascriptLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "JavaScript";
  }

  @Override
  public @NotNull String getDescription() {
    return JavaScriptBundle.message("javascript.filetype.description");
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return DEFAULT_EXTENSION;
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.JavaScript;
  }

  @Deprecated
  public static @NotNull List<FileType> getFileTypesCompilableToJavaScript() {
    return ourFileTypesCompilableToJavaScript.getValue();
  }
}
