// Stand-in for the host: the SCSS file type of the host's Sass support (files *.scss of the SCSS language).
package org.jetbrains.plugins.scss;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

public final class SCSSFileType extends LanguageFileType {
  public static final SCSSFileType INSTANCE = new SCSSFileType();

  private SCSSFileType() {
    super(new Language("SCSS") { });
  }

  @Override
  public @NotNull String getName() {
    return "SCSS";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "scss";
  }
}
