// Stand-in for the host: the YAML plug-in's file type.
package org.jetbrains.yaml;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public class YAMLFileType implements FileType {
  public static final YAMLFileType YML = new YAMLFileType();

  @Override
  public @NotNull String getName() {
    return "YAML";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "yml";
  }
}
