package com.intellij.lang.typescript.tsconfig;

import java.util.Collection;
import com.intellij.lang.javascript.config.JSConfig;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public interface TypeScriptConfig extends JSConfig {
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

  /** How the module names of the files this config includes are resolved. */
  @NotNull
  default TypeScriptImportResolveContext getResolveContext() {
    return new TypeScriptImportConfigResolveContextImpl(this);
  }

  boolean isDirectoryBased();

  /** Which files the config covers: those its "include" patterns match when it is directory based, else those its "files" list names. */
  @NotNull
  default TypeScriptFileInclude getInclude() {
    return isDirectoryBased() ? new com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigPatternInclude(this)
                              : new com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigFilesInclude(this);
  }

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

  /** The "jsx" compiler option, unquoted (e.g. react-jsx); null when not set. */
  default @org.jetbrains.annotations.Nullable String jsx() {
    return null;
  }

  /** The "jsxImportSource" compiler option as written in the config (with its quotes); null when not set. */
  default @org.jetbrains.annotations.Nullable String jsxImportSource() {
    return null;
  }

  /** What a value cached from this config depends on: its config file. */
  @NotNull
  default Collection<Object> getDependencies() {
    VirtualFile configFile = getConfigFile();
    return configFile == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(configFile);
  }

  /** The "keyofStringsOnly" compiler option: keyof gives string keys only. */
  boolean keyofStringsOnly();

  /** The "baseUrl" compiler option's directory, or null when the config sets none. */
  @org.jetbrains.annotations.Nullable
  default VirtualFile getBaseUrl() {
    return null;
  }

  /** The "lib" compiler option: the names of the libs it lists (e.g. "es2017.object"); none without one. */
  @NotNull
  default Collection<String> getLibNames() {
    return java.util.Collections.emptyList();
  }

  /** True when the "lib" option lists a whole ES2015-or-later lib (es6, es7, es2015..., esnext). */
  default boolean hasES6Lib() {
    for (String name : getLibNames()) {
      if (name.toLowerCase(java.util.Locale.ROOT).matches("es6|es7|es20\\d\\d|esnext")) return true;
    }
    return false;
  }

  /** The "paths" compiler option: module name patterns and the paths they map to. */
  @NotNull
  default Collection<com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution> getPaths() {
    return java.util.Collections.emptyList();
  }

  /** The "module" compiler option; without one, CommonJS for an ES3/ES5 target and ES2015 otherwise. */
  @NotNull
  default ModuleTarget getModule() {
    LanguageTarget target = getLanguageTarget();
    return target == LanguageTarget.ES3 || target == LanguageTarget.ES5 ? ModuleTarget.COMMON_JS : ModuleTarget.ES2015;
  }

  /** The "moduleResolution" compiler option; without one, Node for CommonJS modules and Classic otherwise. */
  @NotNull
  default ModuleResolution getResolution() {
    return getModule() == ModuleTarget.COMMON_JS ? ModuleResolution.NODE : ModuleResolution.CLASSIC;
  }

  /** The "importsNotUsedAsValues" compiler option; "remove" without one. */
  @NotNull
  default ImportsValues importsNotUsedAsValues() {
    return ImportsValues.REMOVE;
  }

  /** The "resolveJsonModule" compiler option: ".json" files can be imported as modules. */
  default boolean resolveJsonModule() {
    return false;
  }

  /** The "preserveSymlinks" compiler option: linked files resolve as they are, not as their real paths. */
  default boolean preserveSymlinks() {
    return false;
  }

  /** The module resolution in force: the "moduleResolution" compiler option, or its default. */
  @NotNull
  default ModuleResolution getEffectiveResolution() {
    return getResolution();
  }

  /** The "moduleSuffixes" compiler option: suffixes tried before each extension (an empty one for the bare name). */
  @NotNull
  default Collection<String> getModuleSuffixes() {
    return java.util.Collections.emptyList();
  }

  /** The folder compiled files go to: the "outDir" compiler option's folder, else the config directory. */
  default VirtualFile getEffectiveOutDirectory() {
    String outDirectory = getOutDirectory();
    VirtualFile configDirectory = getConfigDirectory();
    if (outDirectory == null || configDirectory == null) return configDirectory;
    VirtualFile result = com.intellij.openapi.util.io.FileUtil.isAbsolute(outDirectory)
                         ? com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(outDirectory)
                         : configDirectory.findFileByRelativePath(outDirectory);
    return result != null ? result : configDirectory;
  }

  /** Values of the "module" compiler option. */
  enum ModuleTarget {
    NONE, COMMON_JS, AMD, UMD, SYSTEM, ES2015, ES2020, ESNEXT, NODE16, NODENEXT
  }

  /** Values of the "moduleResolution" compiler option. */
  enum ModuleResolution {
    CLASSIC, NODE, NODE16, NODENEXT, BUNDLER
  }

  /** Values of the "importsNotUsedAsValues" compiler option. */
  enum ImportsValues {
    REMOVE, PRESERVE, ERROR
  }

  /** The language levels a config may target. */
  enum LanguageTarget {
    ES3,
    ES5,
    ES6,
    NEXT
  }
}
