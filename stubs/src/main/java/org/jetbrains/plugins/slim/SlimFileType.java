// Stand-in for the host: the Slim plug-in's file type, of the Slim language.
package org.jetbrains.plugins.slim;

import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

public class SlimFileType extends LanguageFileType {
  public static final SlimFileType SLIM = new SlimFileType();

  private SlimFileType() {
    super(SlimLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "Slim";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "slim";
  }
}
