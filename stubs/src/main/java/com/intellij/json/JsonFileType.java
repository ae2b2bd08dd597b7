// Stand-in for the host: the JSON file type.
package com.intellij.json;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public class JsonFileType implements FileType {
  public static final JsonFileType INSTANCE = new JsonFileType();

  @Override
  public @NotNull String getName() {
    return "JSON";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "json";
  }
}
