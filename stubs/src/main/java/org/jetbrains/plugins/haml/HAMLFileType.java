// Stand-in for the host: the Haml plug-in's file type.
package org.jetbrains.plugins.haml;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public class HAMLFileType implements FileType {
  public static final HAMLFileType HAML = new HAMLFileType();

  @Override
  public @NotNull String getName() {
    return "Haml";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "haml";
  }
}
