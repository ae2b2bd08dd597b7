/*
 * Finds the TypeScript config that governs a file, edits the "files" or "include" array of a
 * config's JSON, and turns include and exclude glob specs into a PathMatcher or a regular
 * expression. Config lookups go through the project's TypeScriptConfigService. The config for each
 * PsiFile is cached under a key, and the cache is dropped on any PSI modification. JSON edits
 * follow one path: the top-level property is found, the array is rebuilt as text, and the text is
 * reparsed through a throwaway JSON file to replace the old array element. The glob conversion
 * splits each spec into path components and turns "**", "*" and "?" into regex pieces.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigUtil {

  public static final String TWO_ASTERISK = "**";

  /**
   * Returns the config's path only when the config's name is not tsconfig.json. Returns null both
   * when no config governs the file and when the name is standard, because isNonStandardName(null)
   * is false.
   */
  public static String getNonStandardProjectFileName(@NotNull Project project, @NotNull final VirtualFile el) {
    final TypeScriptConfig config = getConfigForFile(project, el);
    return isNonStandardName(config)
           ? FileUtil.toSystemDependentName(config.getConfigFile().getPath())
           : null;
  }

  @Nullable
  public static TypeScriptConfig getPreferableOrParentConfig(@NotNull final PsiFile containingFile) {
    final Project project = containingFile.getProject();
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);

    TypeScriptConfig configForFile = getConfigForPsiFile(containingFile);
    if (configForFile == null) {
      final Collection<VirtualFile> allConfigs = service.getConfigFiles();
      if (!allConfigs.isEmpty()) {
        configForFile = service.parseConfigFile(getNearestParentConfigFile(containingFile.getVirtualFile(), allConfigs));
      }
    }

    return configForFile;
  }

  @Nullable
  public static VirtualFile finDefaultTypesDirectory(@NotNull VirtualFile context) {
    final VirtualFile nodeModules = JSLibraryUtil.findUpClosestNodeModulesResolveRoot(context);
    return nodeModules != null
           ? nodeModules.findChild("@types")
           : null;
  }

  /**
   * Lowercases the name first, then maps two aliases: "ES6" gives "es2015" and "es7" gives
   * "es2016". Any other name, such as "DOM", comes back just lowercased as "dom".
   */
  public static String toLibraryName(@NotNull String rawName) {
    rawName = StringUtil.toLowerCase(rawName);
    if (rawName.equals("es6")) {
      return "es2015";
    }
    else if (rawName.equals("es7")) {
      return "es2016";
    }
    return rawName;
  }

  /**
   * The comparison ignores case, so "TSCONFIG.JSON" counts as standard while "tsconfig.app.json"
   * does not.
   */
  public static boolean hasConfigsWithNonStandardName(@NotNull final Project project) {
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    return service.getConfigFiles().stream().anyMatch(configFile -> !configFile.getName().equalsIgnoreCase("tsconfig.json"));
  }

  /**
   * A missing config is treated as having the standard name.
   */
  public static boolean isNonStandardName(@Nullable TypeScriptConfig config) {
    if (config == null) return false;
    return isNonStandardName(config.getConfigFile());
  }

  public static boolean isNonStandardName(@NotNull VirtualFile configFile) {
    return !configFile.getName().equalsIgnoreCase("tsconfig.json");
  }

  @Nullable
  private static JsonProperty getFilesProperty(Project project, TypeScriptConfig config) {
    PsiFile file = PsiManager.getInstance(project).findFile(config.getConfigFile());
    return getProperty(file, "files");
  }

  @Nullable
  private static JsonProperty getIncludeProperty(Project project, TypeScriptConfig config) {
    PsiFile file = PsiManager.getInstance(project).findFile(config.getConfigFile());
    return getProperty(file, "include");
  }

  @Nullable
  private static JsonProperty getProperty(@Nullable PsiFile file, @NotNull String propertyName) {
    if (file == null) return null;

    JsonObject jsonObject = PsiTreeUtil.getChildOfType(file, JsonObject.class);
    if (jsonObject == null) return null;

    return jsonObject.findProperty(propertyName);
  }

  /**
   * Must run inside a write action. Prefers the "files" array and falls back to "include". Returns
   * false when neither property exists, when its value is missing, when no relative path from the
   * config to the file exists, or when the replacement yields nothing.
   */
  public static boolean addVirtualFileToConfigFiles(Project project, VirtualFile file, TypeScriptConfig config) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    assert !config.isDirectoryBased();

    JsonProperty property = getFilesProperty(project, config);
    if (property == null) {
      property = getIncludeProperty(project, config);
      if (property == null) {
        return false;
      }
    }

    final JsonArray value = (JsonArray)property.getValue();
    if (value == null) return false;

    // Uses '/' as the separator so the stored entry has the same form on every OS.
    String path = VfsUtilCore.findRelativePath(config.getConfigFile(), file, '/');
    if (path == null) return false;

    final PsiElement result = addValueToJsonArray(project, value, path);
    if (result == null) return false;

    return true;
  }

  @Nullable
  public static PsiElement addValueToJsonArray(@NotNull Project project, @NotNull JsonArray value, @NotNull String toAdd) {
    List<JsonValue> list = value.getValueList();

    String text = value.getText();
    StringBuilder builder = new StringBuilder(text);
    int i = text.lastIndexOf("]");
    // A leading comma is added only when the array already holds values, so an empty array gets no
    // stray separator.
    String str = (list.isEmpty() ? "" : ",") + "\"" + toAdd + "\"";
    builder.insert(i, str);

    return value.replace(createJSONAndGetPropertyValue(project, builder.toString()));
  }

  @NotNull
  private static JsonValue createJSONAndGetPropertyValue(@NotNull Project project, @NotNull String propertyValue) {
    String tempName = "tempName";
    JsonProperty property = createJsonProperty(project, tempName, propertyValue, false);
    return ObjectUtils.assertNotNull(property.getValue());
  }

  @NotNull
  public static JsonProperty createJsonProperty(@NotNull Project project,
                                                @NotNull String propertyName,
                                                @NotNull String propertyValue,
                                                boolean withComma) {
    // With name "files", value "[]" and withComma false, this builds { "files":[] }. The value is
    // inserted through %s, while the name is placed straight into the format string.
    String json = String.format("{ \"" + propertyName + "\":%s" + (withComma ? "," : "") + " }", propertyValue);
    PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(JsonLanguage.INSTANCE, json);

    return ObjectUtils.assertNotNull(getProperty(psiFile, propertyName));
  }

  /**
   * True only for a valid TypeScript element whose non-JS config enables strictNullChecks. In dumb
   * mode there is no config, so the result is false.
   */
  public static boolean strictNullChecks(@Nullable PsiElement context) {
    if (context != null && context.isValid() && DialectDetector.isTypeScript(context)) {
      TypeScriptConfig file = TypeScriptConfigUtil.getConfigForPsiFile(context.getContainingFile());
      return file != null && file.strictNullChecks();
    }
    return false;
  }

  /**
   * Returns null for a null or empty path. An absolute path is returned unchanged. A relative path
   * is canonicalized, split into components and looked up from baseFile in the VFS, so the result
   * is null when that directory does not exist yet.
   */
  public static String getOutDirectory(VirtualFile baseFile, String relativeOrAbsolutePath) {
    if (StringUtil.isEmpty(relativeOrAbsolutePath)) {
      return null;
    }

    if (FileUtil.isAbsolute(relativeOrAbsolutePath)) {
      return relativeOrAbsolutePath;
    }
    else {
      VirtualFile file =
        VfsUtil.findRelativeFile(
          baseFile,
          ArrayUtilRt.toStringArray(FileUtil.splitPath(FileUtil.toCanonicalPath(relativeOrAbsolutePath)))
        );

      return file == null ? null : file.getCanonicalPath();
    }
  }

  private static final Key<ParameterizedCachedValue<TypeScriptConfig, PsiFile>> CACHE_KEY = Key.create("TypeScript.PsiFile.To.Config");
  /**
   * Builds each cache entry by calling createConfigCachedValue for the PsiFile.
   */
  private static final ParameterizedCachedValueProvider<TypeScriptConfig, PsiFile> CACHED_JS_TS_CONFIG_PROVIDER =
    psiFile -> createConfigCachedValue(psiFile);

  @Nullable
  public static TypeScriptConfig getConfigForPsiFile(@Nullable final PsiFile psiFile) {
    return getConfigForPsiFile(psiFile, false);
  }

  @Nullable
  public static TypeScriptConfig getConfigForPsiFile(@Nullable final PsiFile psiFile, boolean includeJSConfigs) {
    if (psiFile == null || DumbService.isDumb(psiFile.getProject())) return null;

    TypeScriptConfig typeScriptConfig =
      CachedValuesManager.getManager(psiFile.getProject())
        .getParameterizedCachedValue(psiFile, CACHE_KEY, CACHED_JS_TS_CONFIG_PROVIDER, false, psiFile);

    if (!includeJSConfigs && typeScriptConfig != null && typeScriptConfig.isJSConfig()) {
      return null;
    }
    return typeScriptConfig;
  }

  /**
   * False when no TypeScript config applies, including in dumb mode.
   */
  public static boolean allowJS(@Nullable final PsiFile psiFile) {
    final TypeScriptConfig config = getConfigForPsiFile(psiFile);
    if (config == null) return false;

    return config.allowJs();
  }

  @Nullable
  public static TypeScriptConfig getConfigForFile(@Nullable Project project, @NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (project == null) return null;

    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    return service.getPreferableConfig(file);
  }

  /**
   * False when the given config file cannot be parsed. Otherwise the service decides whether the
   * file belongs to that config's graph.
   */
  public static boolean configGraphIncludesFile(@NotNull Project project, @NotNull VirtualFile file, @NotNull VirtualFile tsConfigFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    TypeScriptConfig tsConfig = service.parseConfigFile(tsConfigFile);
    return tsConfig != null && service.configGraphIncludesFile(file, tsConfig);
  }

  @Deprecated
  @Nullable
  public static VirtualFile getNearestParentConfig(@Nullable VirtualFile file) {
    if (file == null) return null;
    VirtualFile cur = file.isDirectory() ? file : file.getParent();
    while (cur != null && cur.isValid()) {
      VirtualFile child = cur.findChild("tsconfig.json");
      if (child != null) return child;
      cur = cur.getParent();
    }
    return null;
  }

  /**
   * Resolves through the original file so a non-physical copy gets the same config as its source.
   * Plain JS files, meaning JSFile but not a TypeScript dialect, ask for the JS-preferred config.
   * Every result, including null, depends on the global PSI modification count.
   */
  private static CachedValueProvider.Result createConfigCachedValue(final PsiFile psiFile) {
    final PsiFile originalFile = psiFile.getOriginalFile();
    final VirtualFile file = originalFile.getVirtualFile();
    Project project = psiFile.getProject();

    if (file == null) return CachedValueProvider.Result.create(null, PsiModificationTracker.MODIFICATION_COUNT);
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    TypeScriptConfig config;
    if (psiFile instanceof JSFile && !DialectDetector.isTypeScript(psiFile)) {
      config = service.getPreferableJSConfig(file);
    }
    else {
      config = service.getPreferableConfig(file);
    }
    return CachedValueProvider.Result.create(config, PsiModificationTracker.MODIFICATION_COUNT);
  }

  @Nullable
  public static VirtualFile getNearestParentConfigFile(@Nullable VirtualFile file,
                                                       @NotNull Collection<? extends VirtualFile> configs) {
    return ContainerUtil.getFirstItem(getNearestParentConfigFiles(file, configs));
  }

  @NotNull
  public static Collection<? extends VirtualFile> getNearestParentConfigFiles(@Nullable VirtualFile file,
                                                                              @NotNull Collection<? extends VirtualFile> configs) {
    if (file == null) {
      return Collections.emptyList();
    }

    if (configs.size() <= 1) {
      return configs;
    }

    VirtualFile cur = file.getParent();
    Collection<VirtualFile> result = null;
    while (cur != null) {
      for (VirtualFile config : configs) {
        ProgressManager.checkCanceled();
        if (config.getParent().equals(cur)) {
          if (result == null) result = new SmartList<>();
          result.add(config);
        }
      }

      if (result != null) {
        return result;
      }
      cur = cur.getParent();
    }

    return ContainerUtil.emptyList();
  }

  @Nullable
  public static PathMatcher getExcludeMatchers(@NotNull TypeScriptConfig config) {
    Collection<String> patterns = config.getExcludePatterns();
    return getMatcher(config, patterns, true);
  }

  @Nullable
  public static PathMatcher getIncludeMatchers(@NotNull TypeScriptConfig config) {
    Collection<String> patterns = config.getIncludePatterns();
    return getMatcher(config, patterns, false);
  }

  @Nullable
  private static PathMatcher getMatcher(@NotNull TypeScriptConfig config, @NotNull Collection<String> patterns,
                                        boolean allowTrailingRecursion) {
    String tsConfigDirectoryPath = config.getConfigDirectory().getPath();

    List<String> patternList = new ArrayList<>();
    String invalidTrailingRecursionPattern = "(^|/)\\*\\*/?$";
    String invalidDotDotAfterRecursiveWildcardPattern = "(^|/)\\*\\*/(.*/)?\\.\\.($|/\\*?)";
    for (String pattern : patterns) {
      if ((!allowTrailingRecursion && pattern.matches(invalidTrailingRecursionPattern))
          || pattern.matches(invalidDotDotAfterRecursiveWildcardPattern)) {
        return null;
      }
      // Resolves the pattern against the config directory, so a relative spec "src" becomes a path
      // under that directory.
      pattern = escapeGlobPattern(JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(tsConfigDirectoryPath, pattern));
      patternList.add(pattern);
      // A pattern with no trailing wildcard may name a directory, so everything beneath it is
      // added too.
      if (!pattern.endsWith("*")) {
        patternList.add(pattern + "/**");
      }
      pattern = StringUtil.replace(pattern, "/**", "");
      patternList.add(pattern);
      if (!pattern.endsWith("*")) {
        patternList.add(pattern + "/**");
      }
    }

    if (patternList.isEmpty()) return null;

    FileSystem fs = FileSystems.getDefault();
    String result = "glob:{" + String.join(",", patternList) + "}";
    try {
      return fs.getPathMatcher(result);
    } catch (ProcessCanceledException pce) {
      throw pce;
    } catch (Exception e) {
      Logger.getInstance(TypeScriptConfigUtil.class).error(e);
      // If the combined glob fails to compile, the fallback accepts every path under the config
      // directory.
      Path path = Paths.get(tsConfigDirectoryPath);
      return candidate -> candidate.startsWith(path);
    }
  }

  @NotNull
  private static String escapeGlobPattern(@NotNull String pattern) {
    // Braces are escaped because the final glob uses them for its own alternation group.
    return pattern.replace("{", "\\{").replace("}", "\\}");
  }

  public static String getRegularExpressionForGlobPattern(@NotNull Collection<String> specs,
                                                   @NotNull VirtualFile baseDirectory,
                                                   @NotNull WildCardType usage) {
    return getRegularExpressionForGlobPattern(specs, baseDirectory.getPath(), usage);
  }

  /**
   * Returns null when specs is empty or every spec is skipped. Otherwise the result is an anchored
   * alternation of one group per spec. Each "**" becomes an optional group (\/.+?)?, and * and ?
   * stay within one path segment. For FILES, components [src] gain "**" and "*", giving
   * ^((src(\/.+?)?\/[^\/]*))$.
   */
  public static String getRegularExpressionForGlobPattern(@NotNull Collection<String> specs,
                                                   @NotNull String canonicalBaseUrl,
                                                   @NotNull WildCardType usage) {
    if (ContainerUtil.isEmpty(specs)) {
      return null;
    }

    final StringBuilder pattern = new StringBuilder();
    boolean hasWrittenSubPattern = false;
    specLoop:
    for (String spec : specs) {
      if (StringUtil.isEmpty(spec)) continue;
      final StringBuilder subPattern = new StringBuilder();
      boolean hasRecursiveDirectoryWildcard = false;
      boolean hasWrittenComponent = false;
      List<String> components = getNormalizedPathComponents(FileUtil.toSystemIndependentName(spec), canonicalBaseUrl);
      String lastUsage = components.get(components.size() - 1);
      // For include-type usage, a spec ending in "**" is dropped. A last component with no dot and
      // no wildcard is taken as a directory and expanded to everything beneath it.
      if (usage != WildCardType.EXCLUDE && !StringUtil.isEmpty(lastUsage)) {
        if (TWO_ASTERISK.equals(lastUsage)) {
          continue;
        }
        else if (!lastUsage.contains(".") && !lastUsage.contains("*")) {
          // Copies the list first so the list from getNormalizedPathComponents is not changed.
          components = new ArrayList<>(components);
          components.add(TWO_ASTERISK);
          components.add("*");
        }
      }

      int optionalCount = 0;
      for (String component : components) {
        if (TWO_ASTERISK.equals(component)) {
          if (hasRecursiveDirectoryWildcard) {
            // a spec with more than one recursive wildcard is skipped entirely
            continue specLoop;
          }
          else {
            subPattern.append("(\\/.+?)?");
            hasRecursiveDirectoryWildcard = true;
            hasWrittenComponent = true;
          }
        }
        else {
          // For DIRECTORIES, each literal component opens an optional group, so ancestors of a
          // matching directory also match. For example, src then app gives (src(\/app ... )?)?.
          if (usage == WildCardType.DIRECTORIES) {
            subPattern.append('(');
            optionalCount++;
          }
          // The first component gets no leading slash. A root of "/" becomes the empty first
          // component, so the next component is written as \/p.
          if (hasWrittenComponent) {
            subPattern.append("\\/");
          }

          subPattern.append(escapeSymbols(component));
          hasWrittenComponent = true;
        }
      }
      // Closes every optional group opened for DIRECTORIES, innermost first.
      while (optionalCount > 0) {
        subPattern.append(")?");
        optionalCount--;
      }

      if (hasWrittenSubPattern) {
        pattern.append("|");
      }
      pattern.append("(").append(subPattern).append(")");
      hasWrittenSubPattern = true;
    }
    if (StringUtil.isEmpty(pattern)) {
      return null;
    }
    // EXCLUDE also matches anything below the matched path through ($|\/). Other usages must match
    // the whole path.
    return "^(" + pattern + (usage == WildCardType.EXCLUDE ? ")($|\\/)" : ")$");
  }

  /**
   * Escapes all regex characters, then turns the escaped * and ? back into wildcards bounded by a
   * segment. For example, "*.ts" gives [^\/]*\.ts.
   */
  private static String escapeSymbols(String component) {
    String escapedString = StringUtil.escapeToRegexp(component);
    escapedString = escapedString.replace("\\*", "[^\\/]*");
    escapedString = escapedString.replace("\\?", "[^\\/]");
    return escapedString;
  }

  /**
   * With an empty baseUrl the path is just split on '/'. Otherwise the root prefix is kept as the
   * first component with its trailing slash trimmed, so "/p/src" gives an empty root and "C:/x"
   * gives "C:".
   */
  private static List<String> getNormalizedPathComponents(@NotNull String spec, @NotNull String baseUrl) {
    String stringPath = JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, spec);
    if (baseUrl.isEmpty()) {
      return StringUtil.split(stringPath, "/");
    }

    int rootLength = getRootLength(stringPath);
    String root = stringPath.substring(0, rootLength);
    List<String> result = ContainerUtil.newArrayList(StringUtil.trimEnd(root, '/'));
    result.addAll(StringUtil.split(stringPath.substring(rootLength), "/"));
    return result;
  }

  /**
   * Selects how getRegularExpressionForGlobPattern builds its regex: EXCLUDE also matches
   * descendants, DIRECTORIES also matches ancestor prefixes, and FILES matches exact paths.
   */
  public enum WildCardType {
    EXCLUDE,
    DIRECTORIES,
    FILES,
  }

  public static boolean isRootDiskPath(@NotNull String stringPath) {
    return FileUtil.isAbsolute(stringPath);
  }

  private static int getRootLength(@NotNull String absoluteNormalizedPath) {
    if (StringUtil.isEmpty(absoluteNormalizedPath)) return 0;

    if (absoluteNormalizedPath.charAt(0) == '/') {
      if (absoluteNormalizedPath.length() == 1 || absoluteNormalizedPath.charAt(1) != '/') return 1; // Posix: "/" or "/root"
      int p1 = absoluteNormalizedPath.length() > 2 ? absoluteNormalizedPath.indexOf("/", 2) : -1;
      if (p1 < 0) return 2;  // Uniform Naming Convention: "//"
      int p2 = absoluteNormalizedPath.length() > p1 + 1 ? absoluteNormalizedPath.indexOf("/", p1 + 1) : -1;
      if (p2 < 0) return p1 + 1;  // Uniform Naming Convention: "//server/"
      return p2 + 1;  // Uniform Naming Convention: "//server/share/"
    }

    if (absoluteNormalizedPath.length() > 1 && absoluteNormalizedPath.charAt(1) == ':') {
      if (absoluteNormalizedPath.length() > 2 && absoluteNormalizedPath.charAt(2) == '/') return 3;  // DOS: "C:/"
      else return 2;  // DOS: "C:" (Working Directory)
    }

    // lastIndexOf with a start of 0 checks only position 0, so this is a starts-with test.
    if (absoluteNormalizedPath.lastIndexOf("file:///", 0) == 0) {
      return "file:///".length();
    }
    int idx = absoluteNormalizedPath.indexOf("://");
    if (idx != -1) {
      return idx + "://".length();
    }

    return 0;
  }
}
