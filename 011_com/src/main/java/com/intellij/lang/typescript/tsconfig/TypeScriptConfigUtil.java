/*
 * Static helpers that find the TypeScript config for a file through TypeScriptConfigService, edit
 * a config's "files" or "include" JSON array through PSI, and build glob PathMatchers from include
 * and exclude patterns. An edit rebuilds the array's text with the new entry, parses it inside a
 * temporary JSON file and swaps the parsed value in for the old array. A matcher resolves each
 * pattern against a base directory, expands it into several glob variants and joins them all into
 * one glob alternation. The VirtualFile lookups assert read access and the edit asserts write
 * access.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.html.HtmlCompatibleFile;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.model.ModelBranchUtil;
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

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptConfigUtil {
  /**
   * Finds the config through getConfigForFile, so read access is required; gives null when no
   * config is found or its file is named tsconfig.json.
   */
  public static String getNonStandardProjectFileName(@NotNull Project project, @NotNull VirtualFile file) {
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(project, file);
    return getNonStandardProjectFileName(config);
  }

  /**
   * A null config gives null, because isNonStandardName returns false for null.
   */
  public static @Nullable String getNonStandardProjectFileName(@Nullable TypeScriptConfig config) {
    return isNonStandardName(config) ? TypeScriptConfigUtil.getConfigProjectFileName(config) : null;
  }

  @NotNull
  public static String getConfigProjectFileName(@NotNull TypeScriptConfig config) {
    return FileUtil.toSystemDependentName(config.getConfigFile().getPath());
  }

  @Nullable
  public static VirtualFile finDefaultTypesDirectory(@NotNull VirtualFile context) {
    // Looks for "@types" in the closest node_modules resolve root found upward from context; null
    // when there is no such root or no such child.
    VirtualFile nmFile = JSLibraryUtil.findUpClosestNodeModulesResolveRoot(context);
    return nmFile != null ? nmFile.findChild("@types") : null;
  }


  public static String toLibraryName(@NotNull String rawName) {
    // Lowercasing comes first so that "ES6" becomes "es6" and then "es2015"; any other name, e.g.
    // "DOM", comes back only lowercased as "dom".
    rawName = StringUtil.toLowerCase(rawName);
    if (rawName.equals("es6")) return "es2015";
    if (rawName.equals("es7")) return "es2016";
    return rawName;
  }

  public static boolean isNonStandardName(final @Nullable TypeScriptConfig TypeScriptTSConfig) {
    if (TypeScriptTSConfig == null) {
      return false;
    }

    VirtualFile configFile = TypeScriptTSConfig.getConfigFile();

    return isNonStandardName(configFile);
  }

  public static boolean isNonStandardName(@NotNull VirtualFile configFile) {
    // The comparison ignores case, so "TSConfig.json" counts as standard while "tsconfig.app.json"
    // does not.
    return !configFile.getName().equalsIgnoreCase("tsconfig.json");
  }

  private static @Nullable JsonProperty getFilesProperty(final Project project, final TypeScriptConfig TypeScriptTSConfig) {
    PsiFile jsonFile = PsiManager.getInstance(project).findFile(TypeScriptTSConfig.getConfigFile());

    return getProperty(jsonFile, "files");
  }

  private static @Nullable JsonProperty getIncludeProperty(final Project project, final TypeScriptConfig TypeScriptTSConfig) {
    PsiFile jsonFile = PsiManager.getInstance(project).findFile(TypeScriptTSConfig.getConfigFile());

    return getProperty(jsonFile, "include");
  }

  /**
   * Gives null when there is no PSI file, when the file has no top-level JsonObject child, or when
   * the property is absent.
   */
  private static @Nullable JsonProperty getProperty(final @Nullable PsiFile jsonFile, final @NotNull String propertyName) {
    if (jsonFile == null) return null;
    final JsonObject topObject = (JsonObject)PsiTreeUtil.getChildOfType(jsonFile, JsonObject.class);

    if (topObject == null) return null;
    return topObject.findProperty(propertyName);
  }

  /**
   * Uses "files" when present, else "include"; returns false when neither exists, the property has
   * no value, no relative path from the config can be found, or the replacement yields null.
   */
  public static boolean addVirtualFileToConfigFiles(final Project project, final VirtualFile vFile, final TypeScriptConfig TypeScriptTSConfig) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    // Only checked when Java assertions are enabled; a directory-based config has no single JSON
    // file to edit.
    assert !TypeScriptTSConfig.isDirectoryBased();

    // alternative: "include"
    JsonProperty propertyToModify = getFilesProperty(project, TypeScriptTSConfig);
    if (propertyToModify == null) {
      propertyToModify = getIncludeProperty(project, TypeScriptTSConfig);
      if (propertyToModify == null) return false;
    }

    // The cast throws ClassCastException if the property value is not a JSON array.
    final JsonArray jsonArray = (JsonArray)propertyToModify.getValue();
    if (jsonArray == null) return false;

    final VirtualFile configFile = TypeScriptTSConfig.getConfigFile();
    // The path is written with '/' separators whatever the platform, since it goes into JSON.
    final String path = VfsUtilCore.findRelativePath(configFile, vFile, '/');
    if (path == null) return false;

    final PsiElement newEl = addValueToJsonArray(project, jsonArray, path);
    if (newEl == null) return false;

    return true;
  }

  public static @Nullable PsiElement addValueToJsonArray(@NotNull final Project project,
                                                         @NotNull final JsonArray value,
                                                         @NotNull final String toAdd) {
    // Text is inserted before the last "]", with a comma only when the array already has entries:
    // "[ \"a\" ]" plus b gives "[ \"a\" ,\"b\"]", and "[]" gives "[\"b\"]".
    final List<JsonValue> valueList = value.getValueList();
    final String json = value.getText();
    final StringBuilder builder = new StringBuilder(json);
    final int index = json.lastIndexOf("]");
    String text = (valueList.isEmpty() ? "" : ",") + "\"" + toAdd + "\"";
    builder.insert(index, text);

    final JsonValue newValue = createJSONAndGetPropertyValue(project, builder.toString());
    // The whole array is replaced by a freshly parsed one rather than patched, and the element
    // returned by replace is the result.
    return value.replace(newValue);
  }

  private static @NotNull JsonValue createJSONAndGetPropertyValue(@NotNull Project project, @NotNull String propertyValue) {
    // The array text becomes the value of a throwaway property so that it parses as a complete
    // JSON object; requireNonNull throws if no value comes out of the parse.
    String name = "tempName";
    final JsonProperty property = createJsonProperty(project, name, propertyValue, false);
    return Objects.requireNonNull(property.getValue());
  }

  public static @NotNull JsonProperty createJsonProperty(@NotNull Project project,
                                                  @NotNull String propertyName,
                                                  @NotNull String propertyValue,
                                                  boolean withComma) {
    // For name "files", value "[]" and withComma true the text is "{ \"files\":[], }".
    final String text = String.format("{ \"" + propertyName + "\":%s"+ (withComma ? "," : "")+" }", propertyValue);
    PsiFile tempFile = PsiFileFactory.getInstance(project).createFileFromText(JsonLanguage.INSTANCE, text);
    return Objects.requireNonNull(getProperty(tempFile, propertyName));
  }

  public static boolean strictNullChecks(@Nullable PsiElement e) {
    // Null, invalid or non-TypeScript elements give false, so JavaScript files never report strict
    // null checks here.
    if (e == null || !e.isValid() || !DialectDetector.isTypeScript(e)) {
      return false;
    }
    final TypeScriptConfig tsCfg = TypeScriptConfigUtil.getConfigForPsiFile(e.getContainingFile());
    return tsCfg != null && tsCfg.strictNullChecks();
  }

  public static String getOutDirectory(final VirtualFile baseFile, final String relativeOrAbsolutePath) {
    // Null or empty gives null; an absolute path comes back unchanged and unchecked, while a
    // relative one is canonicalized, split into segments and resolved under baseFile, giving null
    // if that directory does not exist.
    if (StringUtil.isEmpty(relativeOrAbsolutePath)) {
      return null;
    }
    else if (FileUtil.isAbsolute(relativeOrAbsolutePath)) {
      return relativeOrAbsolutePath;
    }

    VirtualFile outputDir =
      VfsUtil.findRelativeFile(baseFile,
                               ArrayUtilRt.toStringArray(FileUtil.splitPath(FileUtil.toCanonicalPath(relativeOrAbsolutePath))));

    return outputDir == null ? null : outputDir.getCanonicalPath();
  }

  public static @Nullable TypeScriptConfig getConfigForPsiFile(final @Nullable PsiFile file) {
    return getConfigForPsiFile(file, false);
  }

  public static @Nullable TypeScriptConfig getConfigForPsiFile(@Nullable PsiFile file, boolean includeJsConfig) {
    // Maps to the original PSI file before lookup; while indexing (dumb mode) no config is
    // returned.
    file = file != null ? ModelBranchUtil.findOriginalPsi(file.getOriginalFile()) : null;
    if (file == null || DumbService.isDumb(file.getProject())) return null;

    final VirtualFile virtualFile = file.getOriginalFile().getViewProvider().getVirtualFile();
    Project project = file.getProject();
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);

    // JavaScript or HTML-compatible files outside the TypeScript dialect use the JS-preferred
    // lookup; all other files use the TypeScript one.
    TypeScriptConfig config = (file instanceof JSFile || file instanceof HtmlCompatibleFile) && !DialectDetector.isTypeScript(file) ?
                              service.getPreferableJSConfig(virtualFile) :
                              service.getPreferableConfig(virtualFile);

    // A jsconfig result is dropped unless includeJsConfig is set, so the one-argument overload
    // never returns one.
    return !includeJsConfig && config != null && config.isJSConfig() ? null : config;
  }

  /**
   * Unlike getConfigForPsiFile, there is no dumb-mode check and no JavaScript-specific lookup.
   */
  public static @Nullable TypeScriptConfig getConfigForFile(@Nullable Project project, @NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (project == null) return null;

    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);

    return service.getPreferableConfig(file);
  }

  public static boolean configGraphIncludesFile(@NotNull Project project, @NotNull VirtualFile file, @NotNull VirtualFile tsConfigFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    // Parses the given config file directly rather than asking for the preferred config; an
    // unparsable file gives false.
    TypeScriptConfig tsConfig = service.parseConfigFile(tsConfigFile);
    return tsConfig != null && service.configGraphIncludesFile(file, tsConfig);
  }

  @Nullable
  public static VirtualFile getParentConfigWithName(@Nullable VirtualFile virtualFile, @NotNull String defaultConfigName) {
    if (virtualFile == null) return null;
    VirtualFile dir = virtualFile.isDirectory() ? virtualFile : virtualFile.getParent();
    while (dir != null && dir.isValid()) {
      VirtualFile config = dir.findChild(defaultConfigName);
      if (config != null) {
        return config;
      }
      dir = dir.getParent();
    }
    return null;
  }

  public static @Nullable PathMatcher getExcludeMatchers(@NotNull TypeScriptConfig config) {
    // Patterns come from config itself, but the base directory comes from the nearest config in
    // the parent chain that declares its own exclude list; exclude patterns may end in a recursive
    // wildcard.
    final TypeScriptConfig patternConfig = getEffectiveConfig(config, TypeScriptConfig::hasExcludeList);
    Collection<String> patterns = config.getExcludePatterns();
    return getMatcher(patternConfig, patterns, true);
  }

  public static @Nullable PathMatcher getIncludeMatchers(@NotNull TypeScriptConfig config) {
    // Same as for excludes, but an include pattern ending in "**" makes the whole matcher null.
    final TypeScriptConfig patternConfig = getEffectiveConfig(config, TypeScriptConfig::hasIncludesList);
    Collection<String> patterns = config.getIncludePatterns();
    return getMatcher(patternConfig, patterns, false);
  }

  /**
   * Walks composite configs from child to parent until one's own config passes check; a
   * non-composite config ends the walk and is returned, and a null parent falls back to the
   * starting config.
   */
  private static @NotNull TypeScriptConfig getEffectiveConfig(@NotNull TypeScriptConfig config, Condition<TypeScriptConfig> check) {
    TypeScriptConfig patternConfig = config;
    while (patternConfig instanceof TypeScriptCompositeConfig) {
      TypeScriptConfig ownConfig = ((TypeScriptCompositeConfig)patternConfig).getOwnConfig();
      if (check.value(ownConfig)) {
        break;
      }
      patternConfig = ((TypeScriptCompositeConfig)patternConfig).getParentConfig();
    }
    return patternConfig == null ? config : patternConfig;
  }

  public static boolean areIncludePatternsInsideConfigDirectory(@NotNull TypeScriptConfig config) {
    Collection<String> patterns = config.getIncludePatterns();
    // An empty pattern list gives true.
    return patterns.stream().noneMatch(it -> JSPathMappingsUtil.isAbsolutePath(it) || it.startsWith(".."));
  }

  private static @Nullable PathMatcher getMatcher(@NotNull TypeScriptConfig patternConfig,
                                                  @NotNull Collection<String> patterns,
                                                  boolean allowTrailingRecursion) {
    return getMatcher(patternConfig.getConfigDirectory(), patterns, allowTrailingRecursion);
  }

  /**
   * Returns null as soon as any pattern is rejected, and also when there are no patterns.
   */
  public static @Nullable PathMatcher getMatcher(@NotNull VirtualFile baseDir,
                                                 @NotNull Collection<String> patterns,
                                                 boolean allowTrailingRecursion) {
    final String tsConfigDirectoryPath = baseDir.getPath();
    List<String> patternList = new ArrayList<>();
    FileSystem fs = FileSystems.getDefault();
    String invalidTrailingRecursionPattern = "(^|/)\\*\\*/?$";
    String invalidDotDotAfterRecursiveWildcardPattern = "(^|/)\\*\\*/(.*/)?\\.\\.($|/\\*?)";
    for (String p : patterns) {
      if (!allowTrailingRecursion) {
        // a pattern ending in a recursive wildcard is rejected unless allowed
        if (Pattern.compile(invalidTrailingRecursionPattern).matcher(p).find()) return null;
      }
      if (Pattern.compile(invalidDotDotAfterRecursiveWildcardPattern).matcher(p).find()) return null;

      // Relative patterns are resolved against baseDir; braces are escaped because all patterns
      // end up inside one "{...}" glob group where a bare brace would open a nested group.
      String stringPath = escapeGlobPattern(JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(tsConfigDirectoryPath, p));
      preprocessPatterns(patternList, stringPath);
    }

    if (patternList.isEmpty()) return null;
    // Commas separate the alternatives, so every expanded variant counts as a match on its own.
    String globPattern = "glob:{" + String.join(",", patternList) + "}";
    try {
      return fs.getPathMatcher(globPattern);
    }
    catch (ProcessCanceledException e) {
      // Cancellation is rethrown so that it reaches the caller instead of being logged.
      throw e;
    }
    catch (Exception e) {
      // Any other glob failure is logged as an error and replaced by a matcher that accepts every
      // path under baseDir.
      Logger.getInstance(TypeScriptConfigUtil.class).error(e);
      Path base = Paths.get(tsConfigDirectoryPath);
      return p -> p.startsWith(base);
    }
  }

  private static void preprocessPatterns(@NotNull List<String> patternList, @NotNull String stringPath) {
    patternList.add(stringPath);
    if (!stringPath.endsWith("*")) {
      patternList.add(stringPath + "/**");
    }

    String remove = StringUtil.replace(stringPath, "/**", "");
    patternList.add(remove);
    if (!remove.endsWith("*")) {
      patternList.add(remove + "/**");
    }
  }

  private static @NotNull String escapeGlobPattern(@NotNull String pattern) {
    return pattern.replace("{", "\\{").replace("}", "\\}");
  }

  /**
   * Empty input gives null; unlike getMatcher, the paths are not validated, resolved or escaped,
   * and a glob failure is logged as a warning and gives a matcher that rejects every path.
   */
  public static @Nullable PathMatcher getPathMatcher(@NotNull Collection<String> rawPaths) {
    if (rawPaths.isEmpty()) return null;
    FileSystem fs = FileSystems.getDefault();
    List<String> paths = new ArrayList<>();
    rawPaths.forEach(el -> preprocessPatterns(paths, el));
    String pattern = "glob:{" + String.join(",", paths) + "}";
    try {
      return fs.getPathMatcher(pattern);
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Exception e) {
      Logger.getInstance(TypeScriptConfigUtil.class).warn(e);
      return p -> false;
    }
  }

  public static boolean allowJS(@Nullable PsiFile psi) {
    // jsconfig results are excluded here, so allowJs is read only from a TypeScript config; no
    // config gives false.
    TypeScriptConfig config = getConfigForPsiFile(psi);
    if (config == null) return false;

    return config.allowJs();
  }

  public static @NotNull List<VirtualFile> getRootConfigFiles(@NotNull Project project) {
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    return service.getRootConfigFiles();
  }
}
