// Stand-in for the host: the Sass file type of the host's Sass support (files *.sass of the Sass language).
package org.jetbrains.plugins.sass;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

public final class SASSFileType extends LanguageFileType {
  public static final SASSFileType INSTANCE = new SASSFileType();

  private SASSFileType() {
    super(new Language("Sass") { });
  }

  @Override
  public @NotNull String getName() {
    return "Sass";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "sass";
  }
}
