/*
 * Static helpers around TypeScript config objects. They find the config that applies to a PSI or
 * virtual file through TypeScriptConfigService, add a path to a tsconfig's "files" or "include"
 * array by re-parsing generated JSON text, resolve output directories, and turn include or exclude
 * glob lists into java.nio PathMatchers. For matchers, getIncludeMatchers or getExcludeMatchers
 * picks the config in an extends chain that declares the list, and getMatcher checks each pattern,
 * makes it absolute against that config's directory, escapes braces and expands it through
 * preprocessPatterns into one "glob:{...}" alternation. Several methods assert read or write
 * access, so callers must hold the matching IDE lock.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.config.JSConfigProvider;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptConfigUtil {
  @Nullable
  public static String getNonStandardProjectFileName(@Nullable PsiFile file) {
    // The single-argument lookup drops jsconfig results from the service, so a file governed only
    // by a jsconfig yields null here.
    TypeScriptConfig config = getConfigForPsiFile(file);
    return getNonStandardProjectFileName(config);
  }

  @Nullable
  public static String getNonStandardProjectFileName(@Nullable TypeScriptConfig config) {
    // Yields the full system-dependent path of the config file, not just its name, and null for a
    // missing config or one named tsconfig.json.
    return isNonStandardName(config) ? getConfigProjectFileName(config) : null;
  }

  public static @NotNull String getConfigProjectFileName(@NotNull TypeScriptConfig config) {
    // VFS paths always use '/', so on Windows "C:/p/tsconfig.app.json" becomes
    // "C:\p\tsconfig.app.json".
    return FileUtil.toSystemDependentName(config.getConfigFile().getPath());
  }
  public static @Nullable VirtualFile finDefaultTypesDirectory(@NotNull VirtualFile context) {
    // Null when no node_modules resolve root exists above context, or when that root has no
    // "@types" child.
    final VirtualFile nodeModules = JSLibraryUtil.findUpClosestNodeModulesResolveRoot(context);
    return nodeModules != null ? nodeModules.findChild("@types") : null;
  }

  public static String toLibraryName(@NotNull String rawName) {
    // Lower-casing first makes the aliases case-insensitive: "ES6" gives "es2015", and any other
    // name passes through lower-cased, e.g. "DOM" gives "dom".
    rawName = StringUtil.toLowerCase(rawName);
    if (rawName.equals("es6")) {
      return "es2015";
    } else if (rawName.equals("es7")) {
      return "es2016";
    }
    return rawName;
  }

  public static boolean isNonStandardName(@Nullable TypeScriptConfig config) {
    if (config == null) {
      return false;
    }
    return isNonStandardName(config.getConfigFile());
  }

  public static boolean isNonStandardName(@NotNull VirtualFile configFile) {
    // The comparison ignores case, so "TSConfig.JSON" counts as standard while "tsconfig.app.json"
    // does not.
    return !configFile.getName().equalsIgnoreCase("tsconfig.json");
  }

  private static @Nullable JsonProperty getFilesProperty(Project project, TypeScriptConfig config) {
    PsiFile file = PsiManager.getInstance(project).findFile(config.getConfigFile());
    return getProperty(file, "files");
  }

  private static @Nullable JsonProperty getIncludeProperty(Project project, TypeScriptConfig config) {
    PsiFile file = PsiManager.getInstance(project).findFile(config.getConfigFile());
    return getProperty(file, "include");
  }

  private static @Nullable JsonProperty getProperty(@Nullable PsiFile file, @NotNull String propertyName) {
    if (file == null) return null;
    // Only the file's top-level JSON object is searched, so nested properties with the same name
    // are never returned.
    JsonObject object = PsiTreeUtil.getChildOfType(file, JsonObject.class);
    if (object == null) return null;
    return object.findProperty(propertyName);
  }

  public static boolean addVirtualFileToConfigFiles(Project project, VirtualFile file, TypeScriptConfig config) {
    // The method replaces PSI in the config file, so it must run inside a write action and only
    // for configs that are not directory based.
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    assert !config.isDirectoryBased();
    // "include" is tried only when "files" is absent; a "files" property that is not an array
    // makes the method return false without looking at "include".
    JsonProperty filesProperty = getFilesProperty(project, config);
    if (filesProperty == null) {
      filesProperty = getIncludeProperty(project, config);
      if (filesProperty == null) return false;
    }
    // The property value must be a JSON array; any other JSON type returns false.
    JsonArray value = ObjectUtils.tryCast(filesProperty.getValue(), JsonArray.class);
    if (value == null) return false;
    // The path is computed by VfsUtilCore relative to the config file with '/' separators, and is
    // null when the two files share no relative path.
    String path = VfsUtilCore.findRelativePath(config.getConfigFile(), file, '/');
    if (path == null) return false;
    PsiElement result = addValueToJsonArray(project, value, path);
    if (result == null) return false;
    return true;
  }

  /**
   * Rebuilds the array from its own text rather than editing child nodes, then swaps the whole
   * array element for a freshly parsed one and returns that replacement.
   */
  public static @Nullable PsiElement addValueToJsonArray(@NotNull Project project,
                                                         @NotNull JsonArray value,
                                                         @NotNull String toAdd) {
    List<JsonValue> list = value.getValueList();
    String text = value.getText();
    StringBuilder builder = new StringBuilder(text);
    // Inserting before the last ']' keeps any comments or formatting inside the array. For
    // example, ["a.ts"] plus b.ts gives ["a.ts","b.ts"], and [] gives ["b.ts"].
    int closingBracketIndex = text.lastIndexOf("]");
    String shouldPrependSemicolon = list.isEmpty() ? "" : ",";
    String itemText = shouldPrependSemicolon + "\"" + toAdd + "\"";
    builder.insert(closingBracketIndex, itemText);
    return value.replace(createJSONAndGetPropertyValue(project, builder.toString()));
  }

  /**
   * Wraps the value text as {"tempName":...} and parses it, because a standalone JSON value
   * element is obtained here only as a property value; requireNonNull throws if parsing produced
   * no value.
   */
  private static @NotNull JsonValue createJSONAndGetPropertyValue(@NotNull Project project, @NotNull String propertyValue) {
    String tempName = "tempName";
    JsonProperty property = createJsonProperty(project, tempName, propertyValue, false);
    return Objects.requireNonNull(property.getValue());
  }

  public static @NotNull JsonProperty createJsonProperty(@NotNull Project project,
                                                         @NotNull String propertyName,
                                                         @NotNull String propertyValue,
                                                         boolean withComma) {
    // propertyValue is passed as a format argument, so its text is inserted verbatim. For example,
    // name files, value ["a"] and withComma true give { "files":["a"], }.
    String json = String.format("{ \"" + propertyName + "\":%s" + (withComma ? "," : "") + " }", propertyValue);
    PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(JsonLanguage.INSTANCE, json);
    return Objects.requireNonNull(getProperty(psiFile, propertyName));
  }

  public static boolean strictNullChecks(@Nullable PsiElement context) {
    // Null or invalidated elements give false without consulting the dialect handler.
    if (context == null || !context.isValid()) return false;
    return JSDialectSpecificHandlersFactory.forElement(context).strictNullChecks(context);
  }

  public static @Nullable String getOutDirectory(@NotNull VirtualFile baseFile, @Nullable String relativeOrAbsolutePath) {
    VirtualFile outDir = getOutDirectoryFile(baseFile, relativeOrAbsolutePath);
    return outDir == null ? null : outDir.getCanonicalPath();
  }

  public static @Nullable VirtualFile getOutDirectoryFile(@NotNull VirtualFile baseFile, @Nullable String relativeOrAbsolutePath) {
    // Null or empty input gives null rather than the base file itself.
    if (StringUtil.isEmpty(relativeOrAbsolutePath)) return null;
    if (FileUtil.isAbsolute(relativeOrAbsolutePath)) {
      // Absolute paths are looked up in the base file's own file system, not relative to it.
      return baseFile.getFileSystem().findFileByPath(relativeOrAbsolutePath);
    }
    // The relative path is canonicalized first, collapsing "." and ".." segments, then split into
    // components and walked from baseFile; "./out/../dist" becomes the single step "dist".
    VirtualFile file = VfsUtil.findRelativeFile(
        baseFile, ArrayUtilRt.toStringArray(FileUtil.splitPath(FileUtil.toCanonicalPath(relativeOrAbsolutePath)))
    );
    return file;
  }

  public static @Nullable TypeScriptConfig getConfigForPsiFile(@Nullable PsiFile file) {
    return getConfigForPsiFile(file, false);
  }

  public static @Nullable TypeScriptConfig getConfigForPsiFile(@Nullable PsiFile psiFile, boolean includeJSConfig) {
    if (psiFile != null) {
      // Maps a PSI copy back to the file it was made from, so the config lookup uses the real
      // file.
      psiFile = psiFile.getOriginalFile();
    }

    // Returns null while the project is in dumb mode instead of querying the config service.
    if (psiFile == null || DumbService.isDumb(psiFile.getProject())) return null;
    // Files that carry their own config answer directly; a non-TypeScript config becomes null
    // through tryCast, and the includeJSConfig flag is not checked on this branch.
    if (psiFile instanceof JSConfigProvider) {
      JSConfigProvider providerFile = (JSConfigProvider)psiFile;
      return ObjectUtils.tryCast(providerFile.getJSConfig(), TypeScriptConfig.class);
    } else {
      VirtualFile file = psiFile.getOriginalFile().getViewProvider().getVirtualFile();
      Project project = psiFile.getProject();
      TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
      TypeScriptConfig config = service.getPreferableJSConfig(file);
      // jsconfig results are filtered only when the caller did not ask for them.
      if (!includeJSConfig && config != null && config.isJSConfig()) return null;
      return config;
    }
  }

  public static @Nullable TypeScriptConfig getConfigForFile(@Nullable Project project, @NotNull VirtualFile file) {
    // Requires a read action even when project is null and the method returns at once.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (project == null) return null;
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    return service.getPreferableConfig(file);
  }

  public static boolean configGraphIncludesFile(@NotNull Project project, @NotNull VirtualFile file, @NotNull VirtualFile tsConfigFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    TypeScriptConfig tsConfig = service.parseConfigFile(tsConfigFile);
    // A config file that does not parse gives false without consulting the graph.
    return tsConfig != null && service.configGraphIncludesFile(file, tsConfig);
  }

  public static @Nullable VirtualFile getParentConfigWithName(@Nullable VirtualFile file, @NotNull String name) {
    if (file == null) return null;
    // Starts at file when it is a directory and otherwise at its parent, then walks up and returns
    // the nearest child with that name, stopping at the root or at an invalid directory.
    VirtualFile toSearch = file.isDirectory() ? file : file.getParent();

    while (toSearch != null && toSearch.isValid()) {
      VirtualFile child = toSearch.findChild(name);
      if (child != null) {
        return child;
      }
      toSearch = toSearch.getParent();
    }
    return null;
  }

  public static @Nullable PathMatcher getExcludeMatchers(@NotNull TypeScriptConfig config) {
    // The matcher's base directory comes from the config in the chain that declares an exclude
    // list, while the patterns come from config itself. Exclude lists also accept a bare trailing
    // "**", which include lists reject.
    TypeScriptConfig effectiveConfig = getEffectiveConfig(config, TypeScriptConfig::hasExcludeList);
    Collection<String> patterns = config.getExcludePatterns();
    return getMatcher(effectiveConfig, patterns, true);
  }


  public static @Nullable PathMatcher getIncludeMatchers(@NotNull TypeScriptConfig config) {
    TypeScriptConfig effectiveConfig = getEffectiveConfig(config, TypeScriptConfig::hasIncludesList);
    Collection<String> patterns = config.getIncludePatterns();
    return getMatcher(effectiveConfig, patterns, false);
  }

  private static @NotNull TypeScriptConfig getEffectiveConfig(@NotNull TypeScriptConfig config, Condition<TypeScriptConfig> check) {
    if (config instanceof TypeScriptExtendedConfig) {
      // For extended configs, the check chooses which config in the chain is returned; any other
      // config is returned unchanged.
      TypeScriptConfig effectiveConfig = ((TypeScriptExtendedConfig)config).getEffectiveConfig(check::value);
      return effectiveConfig;
    }
    return config;
  }

  public static boolean areIncludePatternsInsideConfigDirectory(@NotNull TypeScriptConfig config) {
    TypeScriptConfig effectiveConfig = getEffectiveConfig(config, TypeScriptConfig::hasIncludesList);
    VirtualFile effectiveDirectory = effectiveConfig.getConfigDirectory();
    // An include list inherited from a config in another directory counts as outside, whatever its
    // patterns are.
    if (!effectiveDirectory.equals(config.getConfigDirectory())) {
      return false;
    }
    Collection<String> patterns = config.getIncludePatterns();
    for (String pattern : patterns) {
      // Absolute patterns or ones starting with ".." can reach outside the config directory, so
      // either gives false.
      if (JSPathMappingsUtil.isAbsolutePath(pattern) || pattern.startsWith("..")) {
        return false;
      }
    }
    return true;
  }

  public static boolean areExcludePatternsContainNodeModules(@NotNull TypeScriptConfig config) {
    Collection<String> patterns = config.getExcludePatterns();
    for (String pattern : patterns) {
      if (pattern.equals("node_modules")) {
        return true;
      }
    }
    return false;
  }

  private static @Nullable PathMatcher getMatcher(@NotNull TypeScriptConfig config,
                                                  @NotNull Collection<String> patterns,
                                                  boolean allowTrailingRecursion) {
    return getMatcher(config.getConfigDirectory(), patterns, allowTrailingRecursion);
  }

  public static @Nullable PathMatcher getMatcher(@NotNull VirtualFile baseDir,
                                                 @NotNull Collection<String> patterns,
                                                 boolean allowTrailingRecursion) {
    String tsConfigDirectoryPath = baseDir.getPath();
    List<String> patternList = new ArrayList<>();
    final String invalidTrailingRecursionPattern = "(^|/)\\*\\*/?$";
    // Rejects patterns with ".." somewhere after a "**" segment
    final String invalidDotDotAfterRecursiveWildcardPattern = "(^|/)\\*\\*/(.*/)?\\.\\.($|/\\*?)";
    for (String pattern : patterns) {
      // A single rejected pattern makes the whole method return null rather than skipping that
      // pattern.
      if (allowTrailingRecursion || !pattern.matches(invalidTrailingRecursionPattern)) {
        if (!pattern.matches(invalidDotDotAfterRecursiveWildcardPattern)) {
          String stringPath = JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(tsConfigDirectoryPath, pattern);
          // Braces are escaped because the joined result sits inside a glob "{...}" group, where a
          // brace in a path would be read as syntax.
          stringPath = escapeGlobPattern(stringPath);
          preprocessPatterns(patternList, stringPath);
        } else {
          return null;
        }
      } else {
        return null;
      }
    }
    // An empty pattern collection gives null, not a matcher that rejects everything.
    if (patternList.isEmpty()) return null;
    FileSystem fs = FileSystems.getDefault();
    try {
      String result = "glob:{" + String.join(",", patternList) + "}";
      return fs.getPathMatcher(result);
    } catch (ProcessCanceledException e) {
      // Cancellation is rethrown so it is not logged as an error by the catch below.
      throw e;
    } catch (Exception e) {
      Logger.getInstance(TypeScriptConfigUtil.class).error(e);
    }
    // If the glob has bad syntax, the error is logged and the fallback matcher accepts every path
    // under the base directory.
    Path path = Paths.get(tsConfigDirectoryPath);
    return candidate -> candidate.startsWith(path);
  }

  private static void preprocessPatterns(@NotNull List<String> patternList, @NotNull String stringPath) {
    patternList.add(stringPath);
    if (!stringPath.endsWith("*")) {
      patternList.add(stringPath + "/**");
    }

    String stringPathRemovedAsteriskAtTheEnd = StringUtil.replace(stringPath, "/**", "");
    patternList.add(stringPathRemovedAsteriskAtTheEnd);
    if (!stringPathRemovedAsteriskAtTheEnd.endsWith("*")) {
      patternList.add(stringPathRemovedAsteriskAtTheEnd + "/**");
    }
  }

  private static @NotNull String escapeGlobPattern(@NotNull String pattern) {
    return pattern.replace("{", "\\{").replace("}", "\\}");
  }

  /**
   * Unlike getMatcher, raw paths are used as given, with no base-directory resolution, pattern
   * checks or brace escaping.
   */
  public static @Nullable PathMatcher getPathMatcher(@NotNull Collection<String> rawPaths) {
    if (rawPaths.isEmpty()) return null;
    FileSystem fs = FileSystems.getDefault();
    List<String> objects = new ArrayList<>();
    rawPaths.forEach(el -> preprocessPatterns(objects, el));
    String result = "glob:{" + String.join(",", objects) + "}";
    try {
      return fs.getPathMatcher(result);
    } catch (ProcessCanceledException e) {
      throw e;
    } catch (Exception e) {
      Logger.getInstance(TypeScriptConfigUtil.class).warn(e);
    }
    // With bad glob syntax this falls back to a matcher that accepts nothing and only logs a
    // warning, the opposite of getMatcher's fallback.
    return path -> false;
  }

  public static boolean allowJS(@Nullable PsiFile file) {
    // A file with no TypeScript config, including one governed only by a jsconfig, gives false.
    TypeScriptConfig config = getConfigForPsiFile(file);
    if (config == null) return false;
    return config.allowJs();
  }

  public static @NotNull List<VirtualFile> getRootConfigFiles(@NotNull Project project) {
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    return service.getRootConfigFiles();
  }
}
