// Stand-in for the host: the file type of AspectJ sources (*.aj).
package com.intellij.lang.aspectj;

import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

public final class AspectJFileType extends LanguageFileType {
  public static final AspectJFileType INSTANCE = new AspectJFileType();

  private AspectJFileType() {
    super(AspectJLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "AspectJ";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "aj";
  }
}
