package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.JsonFileType;
import org.jetbrains.annotations.NotNull;

/** The file type of TypeScript config files (tsconfig.json): JSON with the config's own schema. */
public class TypeScriptConfigFileType extends JsonFileType {
  public static final TypeScriptConfigFileType INSTANCE = new TypeScriptConfigFileType();

  @Override
  public @NotNull String getName() {
    return "TypeScript config";
  }
}
