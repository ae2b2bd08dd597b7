package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public interface TypeScriptConfig {
  String FILES_PROPERTY = "files";
  String EXCLUDES_PROPERTY = "exclude";
  String COMPILER_OPTIONS_PROPERTY = "compilerOptions";
  String TS_CONFIG_JSON = "tsconfig.json";

  String TARGET_OPTION = "target";
  /**
   * Used when the config has no "target" compiler option, an empty one, or a value parseTarget
   * does not recognise.
   */
  Target DEFAULT_TARGET = Target.ES5;
  
  boolean isIncludeFile(@NotNull VirtualFile file);

  boolean isDirectoryBased();

  VirtualFile getConfigFile();

  @NotNull
  Target getTarget();

  enum Target {
    ES5,
    ES6,
    ES3
  }
}
