// Stand-in for the host: the Slim plug-in's file type.
package org.jetbrains.plugins.slim;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public class SlimFileType implements FileType {
  public static final SlimFileType SLIM = new SlimFileType();

  @Override
  public @NotNull String getName() {
    return "Slim";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "slim";
  }
}
