package com.intellij.lang.typescript.tsconfig;

import java.util.Collection;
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

  /** The files the "files" property lists. */
  @NotNull
  Collection<VirtualFile> getFileList();

  /** The "typeRoots" compiler option's directories. */
  @NotNull
  Collection<VirtualFile> getTypeRoots();

  /** The "types" compiler option's package names. */
  @NotNull
  Collection<String> getTypes();

  /** The "rootDirs" compiler option's directories. */
  @NotNull
  Collection<VirtualFile> getRootDirsFiles();

  VirtualFile getConfigFile();

  @NotNull
  Target getTarget();

  enum Target {
    ES5,
    ES6,
    ES3
  }

  /** The directory that holds the config file. */
  VirtualFile getConfigDirectory();

  /** The language level the "target" compiler option asks for. */
  @NotNull
  LanguageTarget getLanguageTarget();

  /** The "exclude" patterns as written, relative to the config directory. */
  @NotNull
  Collection<String> getExcludePatterns();

  /** The "outDir" compiler option as a path, or null when the config sets none. */
  @org.jetbrains.annotations.Nullable
  String getOutDirectory();

  /** The "include" patterns as written, relative to the config directory. */
  @NotNull
  Collection<String> getIncludePatterns();

  /** True for a jsconfig.json rather than a tsconfig.json. */
  boolean isJSConfig();

  boolean allowJs();

  boolean allowSyntheticDefaultImports();

  boolean suppressExcessPropertyChecks();

  boolean noImplicitAny();

  boolean noImplicitThis();

  boolean strictNullChecks();

  boolean strictBindCallApply();

  /** The "keyofStringsOnly" compiler option: keyof gives string keys only. */
  boolean keyofStringsOnly();

  /** The language levels a config may target. */
  enum LanguageTarget {
    ES3,
    ES5,
    ES6,
    NEXT
  }
}
