// Stand-in for the host: the file type of .properties files (the Properties plug-in).
package com.intellij.lang.properties;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public class PropertiesFileType implements FileType {
  public static final PropertiesFileType INSTANCE = new PropertiesFileType();

  @Override
  public @NotNull String getName() {
    return "Properties";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "properties";
  }
}
