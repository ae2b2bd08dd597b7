/*
 * Finds the tsconfig that governs a file, edits the "files"/"include" array of a config, and turns
 * include/exclude globs into path matchers or regular expressions. Config lookup for a PSI file
 * goes through a parameterized cached value stored on that file, which asks the project's config
 * service for a JS or TS config depending on the file's dialect and is dropped whenever the PSI
 * modification count changes. Editing goes from getFilesProperty or getIncludeProperty to
 * addValueToJsonArray, which rewrites the array text and reparses it through a throwaway JSON file
 * via createJsonProperty. For globs, getMatcher expands each pattern into several glob
 * alternatives, while getRegularExpressionForGlobPattern splits each spec into a root plus
 * components (getNormalizedPathComponents, getRootLength) and joins per-spec regexes with "|".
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
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigUtil {
  public static final String TWO_ASTERISK = "**";
  /**
   * Key of the per-PsiFile cached value holding the resolved config; getConfigForPsiFile reads it
   * with the file as the provider's parameter.
   */
  private static final Key<ParameterizedCachedValue<TypeScriptConfig, PsiFile>> CACHE_KEY =
    Key.create("TypeScript.PsiFile.To.Config");

  /**
   * Uses the original file's virtual file, so a PSI copy resolves against the file it was made
   * from. Plain JavaScript files get the service's JS-specific config and everything else the
   * general one. A file with no virtual file caches null. Both results depend on
   * MODIFICATION_COUNT, so any PSI change forces a recomputation.
   */
  private static final ParameterizedCachedValueProvider<TypeScriptConfig, PsiFile> CACHED_JS_TS_CONFIG_PROVIDER =
    psiFile -> {
      VirtualFile file = psiFile.getOriginalFile().getVirtualFile();
      Project project = psiFile.getProject();
      if (file != null) {
        TypeScriptConfigService
          service = TypeScriptConfigService.Provider.get(project);
        TypeScriptConfig config;
        if (psiFile instanceof JSFile && !DialectDetector.isTypeScript(psiFile)) {
          config = service.getPreferableJSConfig(file);
        }
        else {
          config = service.getPreferableConfig(file);
        }
        return CachedValueProvider.Result.create(config, PsiModificationTracker.MODIFICATION_COUNT);
      }

      return CachedValueProvider.Result.create(null, PsiModificationTracker.MODIFICATION_COUNT);
    };

  /**
   * Picks the regex shape in getRegularExpressionForGlobPattern: EXCLUDE also matches anything
   * below the path, DIRECTORIES makes each non-recursive component optional so ancestor prefixes
   * match, FILES requires a full match.
   */
  public enum WildCardType {
    EXCLUDE,
    DIRECTORIES,
    FILES
  }

  /**
   * Returns non-standard tsconfig(tsconfig.dev.json, tsconfig.dev.build.json)) si
   * if project config file(and only one) has non-standard name, returns it
   * otherwise returns null :/
   */
  public static String getNonStandardProjectFileName(@NotNull Project project, @NotNull VirtualFile el) {
    // A missing config yields null because isNonStandardName returns false for null.
    TypeScriptConfig config = getConfigForFile(project, el);
    return isNonStandardName(config) ? FileUtil.toSystemDependentName(config.getConfigFile().getPath()) : null;
  }

  @Nullable
  public static TypeScriptConfig getPreferableOrParentConfig(@NotNull PsiFile containingFile) {
    Project project = containingFile.getProject();
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    // Falls back to the nearest config by location only when the cache yields nothing, such as in
    // dumb mode or for a file whose config is a JS config.
    TypeScriptConfig configForFile = getConfigForPsiFile(containingFile);
    if (configForFile == null) {
      Collection<VirtualFile> allConfigs = service.getConfigFiles();
      if (!allConfigs.isEmpty()) {
        // When the project knows exactly one config, that config is used whatever its location,
        // because getNearestParentConfigFiles returns a collection of size one unchanged.
        configForFile = service.parseConfigFile(getNearestParentConfigFile(containingFile.getVirtualFile(), allConfigs));
      }
    }
    return configForFile;
  }

  @Nullable
  public static VirtualFile finDefaultTypesDirectory(@NotNull VirtualFile context) {
    // Looks for "@types" only in the closest node_modules resolve root above the context, not in
    // further ancestors.
    VirtualFile nodeModules = JSLibraryUtil.findUpClosestNodeModulesResolveRoot(context);
    return nodeModules != null ? nodeModules.findChild("@types") : null;
  }

  /**
   * Lower-cases the name and maps the two legacy aliases, e.g. "ES6" becomes "es2015" and "DOM"
   * becomes "dom".
   */
  public static String toLibraryName(@NotNull String rawName) {
    rawName = StringUtil.toLowerCase(rawName);
    if (rawName.equals("es6")) {
      return "es2015";
    }
    if (rawName.equals("es7")) {
      return "es2016";
    }
    return rawName;
  }

  public static boolean hasConfigsWithNonStandardName(@NotNull Project project) {
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    // The comparison ignores case, so "TSConfig.json" still counts as standard.
    return service.getConfigFiles().stream().anyMatch(configFile -> !configFile.getName().equalsIgnoreCase("tsconfig.json"));
  }

  public static boolean isNonStandardName(@Nullable TypeScriptConfig config) {
    if(config == null) {
      return false;
    }
    return isNonStandardName(config.getConfigFile());
  }

  public static boolean isNonStandardName(@NotNull VirtualFile configFile) {
    return  !configFile.getName().equalsIgnoreCase("tsconfig.json");
  }

  @Nullable
  private static JsonProperty getFilesProperty(Project project, TypeScriptConfig config) {
    // findFile can return null, and getProperty turns that into a null property.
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
    if (file == null) {
      return null;
    }
    // Only a top-level JSON object is searched; a file whose root is an array or is empty yields
    // null.
    JsonObject jsonObject = PsiTreeUtil.getChildOfType(file, JsonObject.class);
    if (jsonObject == null) {
      return null;
    }
    return jsonObject.findProperty(propertyName);
  }

  /**
   * Appends the file's path, relative to the config file, to "files" or, if that property is
   * absent, to "include". It returns false when neither property exists, when the value is not an
   * array, when no relative path exists or when the replacement fails. Callers must hold write
   * access and pass a config that is not directory-based.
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
    // The property value is expected to be a JSON array; any other JSON type returns false.
    JsonArray value = ObjectUtils.tryCast(property.getValue(), JsonArray.class);
    if (value == null) {
      return false;
    }
    String path = VfsUtilCore.findRelativePath(config.getConfigFile(), file, '/');
    if (path == null) {
      return false;
    }
    PsiElement result = addValueToJsonArray(project, value, path);
    if (result == null) {
      return false;
    }
    return true;
  }

  @Nullable
  public static PsiElement addValueToJsonArray(@NotNull Project project, @NotNull JsonArray value, @NotNull String toAdd) {
    // Edits the array as text: the quoted value goes in just before the last "]", with a leading
    // comma only if the array already has elements. For example, ["a"] becomes ["a","b"] and []
    // becomes ["b"]. The rebuilt array replaces the old PSI element, and the new element is
    // returned.
    List<JsonValue> list = value.getValueList();
    String text = value.getText();
    StringBuilder builder = new StringBuilder(text);
    int i = text.lastIndexOf("]");
    String str = (list.isEmpty() ? "" : ",") + "\"" + toAdd + "\"";
    builder.insert(i, str);
    return value.replace(createJSONAndGetPropertyValue(project, builder.toString()));
  }

  @NotNull
  private static JsonValue createJSONAndGetPropertyValue(@NotNull Project project, @NotNull String propertyValue) {
    // The value is wrapped under a placeholder property name only so that it can be parsed as a
    // JSON value and taken back out.
    String tempName = "tempName";
    JsonProperty property = createJsonProperty(project, tempName, propertyValue, false);
    return ObjectUtils.assertNotNull(property.getValue());
  }

  @NotNull
  public static JsonProperty createJsonProperty(@NotNull Project project,
                                                @NotNull String propertyName,
                                                @NotNull String propertyValue,
                                                boolean withComma) {
    // propertyValue is inserted as raw JSON text, e.g. name "a", value "[1]" and withComma true
    // give { "a":[1], }.
    String json = String.format("{ \"" + propertyName + "\":%s" + (withComma ?  ",":"") + " }", propertyValue);
    PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(JsonLanguage.INSTANCE, json);
    // Fails the assertion when the text does not parse into a property with that name.
    return ObjectUtils.assertNotNull(getProperty(psiFile, propertyName));
  }

  public static boolean strictNullChecks(@Nullable PsiElement context) {
    // Only valid elements in TypeScript files are considered; anything else, including null,
    // reports false.
    if(context != null && context.isValid() && DialectDetector.isTypeScript(context)) {
      TypeScriptConfig file = getConfigForPsiFile(context.getContainingFile());
      return file != null && file.strictNullChecks();
    }

    return false;
  }

  /**
   * Returns null for an empty path and absolute paths unchanged. A relative path is canonicalized,
   * split into segments and resolved through the virtual file system below baseFile, so the result
   * is null unless that directory already exists.
   */
  public static String getOutDirectory(VirtualFile baseFile, String relativeOrAbsolutePath) {
    if(StringUtil.isEmpty(relativeOrAbsolutePath)) {
      return null;
    }

    if(FileUtil.isAbsolute(relativeOrAbsolutePath)) {
      return relativeOrAbsolutePath;
    }

    VirtualFile file = VfsUtil.findRelativeFile(baseFile, ArrayUtilRt.toStringArray(FileUtil.splitPath(FileUtil.toCanonicalPath(relativeOrAbsolutePath))));
    return file == null ? null : file.getCanonicalPath();
  }

  @Nullable
  public static TypeScriptConfig getConfigForPsiFile(@Nullable PsiFile file) {
    return getConfigForPsiFile(file, false);
  }

  @Nullable
  public static TypeScriptConfig getConfigForPsiFile(@Nullable PsiFile file, boolean includeJSConfig) {
    // In dumb mode the cache is not consulted at all, so callers see null until indexing ends.
    if (file == null || DumbService.isDumb(file.getProject())) {
      return null;
    }
    // One cached entry serves both overloads; JS configs are filtered out after the lookup instead
    // of being cached separately.
    TypeScriptConfig config = CachedValuesManager.getManager(file.getProject()).getParameterizedCachedValue(file, CACHE_KEY, CACHED_JS_TS_CONFIG_PROVIDER, false, file);
    if(!includeJSConfig && config != null && config.isJSConfig()) {
      return null;
    }

    return config;
  }

  @Nullable
  public static TypeScriptConfig getConfigForFile(@Nullable Project project, @NotNull VirtualFile file) {
    // Unlike getConfigForPsiFile, this asks the service directly, with no cache, no dumb-mode
    // check and no JS/TS dialect choice.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (project == null) {
      return null;
    }
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    return service.getPreferableConfig(file);
  }

  public static boolean configGraphIncludesFile(@NotNull Project project, @NotNull VirtualFile file, @NotNull VirtualFile tsConfigFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    // A config file that fails to parse makes the answer false.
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

  @Deprecated
  @Nullable
  public static VirtualFile getNearestParentConfig(@Nullable VirtualFile file) {
    if (file == null) {
      return null;
    }

    VirtualFile toSearch = file.isDirectory() ? file : file.getParent();
    while (toSearch != null && toSearch.isValid()) {
      VirtualFile child = toSearch.findChild("tsconfig.json");
      if (child != null) {
        return child;
      }
      toSearch = toSearch.getParent();
    }
    return null;
  }

  @Nullable
  public static VirtualFile getNearestParentConfigFile(@Nullable VirtualFile file, @NotNull Collection<? extends VirtualFile> configs) {
    // Null when no ancestor directory holds any of the given configs.
    return ContainerUtil.getFirstItem(getNearestParentConfigFiles(file, configs));
  }

  @NotNull
  public static Collection<? extends VirtualFile> getNearestParentConfigFiles(@Nullable VirtualFile file,
                                                                              @NotNull Collection<? extends VirtualFile> configs) {
    // A null file gives an empty list. With zero or one config, the input is returned without
    // checking where it lives.
    if (file == null) {
      return Collections.emptyList();
    }
    if (configs.size() <= 1) {
      return configs;
    }

    // The search starts at the file's parent, so for a directory argument, configs directly inside
    // that directory are not considered.
    VirtualFile toSearch = file.getParent();
    Collection<VirtualFile> result = null;
    while (toSearch != null) {
      // Each ancestor level collects every config in that directory, e.g. both tsconfig.json and
      // tsconfig.app.json, and the first level with a match ends the search.
      for (VirtualFile config : configs) {
        if (config.getParent().equals(toSearch)) {
          if (result == null) {
            result = new SmartList<>();
          }
          result.add(config);
        }
      }

      // lets find nearest parent config files
      if (result != null) {
        return result;
      }

      toSearch = toSearch.getParent();
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Returns matcher for files specified in "exclude" section.
   *
   * <strong>Important:</strong> returns null if a pattern contains ".." after a recursive wildcard.
   * */
  @Nullable
  public static PathMatcher getExcludeMatchers(@NotNull TypeScriptConfig config) {
    Collection<String> patterns = config.getExcludePatterns();
    return getMatcher(config, patterns, true);
  }

  /**
   * Returns matcher for files specified in "include" section.
   *
   * <strong>Important:</strong> returns null if a pattern ends with a recursive wildcard
   * or contains ".." after a recursive wildcard.
   * */
  @Nullable
  public static PathMatcher getIncludeMatchers(@NotNull TypeScriptConfig config) {
    Collection<String> patterns = config.getIncludePatterns();
    return getMatcher(config, patterns, false);
  }

  /** One glob matcher for all the patterns (any of them matches); null when there are none. */
  @Nullable
  public static PathMatcher getPathMatcher(@NotNull Collection<String> patterns) {
    // All patterns become alternatives of one brace group in the default file system's glob
    // syntax.
    if (patterns.isEmpty()) return null;
    return FileSystems.getDefault().getPathMatcher("glob:{" + String.join(",", patterns) + "}");
  }

  @Nullable
  private static PathMatcher getMatcher(@NotNull TypeScriptConfig config, @NotNull Collection<String> patterns, boolean allowTrailingRecursion) {
    // Each pattern is resolved against the config's directory before being turned into globs.
    String tsConfigDirectoryPath = config.getConfigDirectory().getPath();
    List<String> patternList = new ArrayList<>();

    String invalidTrailingRecursionPattern = "(^|/)\\*\\*/?$";
    String invalidDotDotAfterRecursiveWildcardPattern = "(^|/)\\*\\*/(.*/)?\\.\\.($|/\\*?)";
    for (String pattern : patterns) {
      // && binds tighter than ||, so trailing recursion is rejected only when not allowed, while
      // ".." after "**" is always rejected.
      if (!allowTrailingRecursion && Pattern.compile(invalidTrailingRecursionPattern).matcher(pattern).find() ||
          Pattern.compile(invalidDotDotAfterRecursiveWildcardPattern).matcher(pattern).find()) {
        return null;
      }
      String stringPath = JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(tsConfigDirectoryPath, pattern);
      patternList.add(stringPath);
      if (!stringPath.endsWith("*")) {
        patternList.add(stringPath + "/**");
      }
      String replace = StringUtil.replace(stringPath, "/**", "");
      patternList.add(replace);
      if (!replace.endsWith("*")) {
        patternList.add(replace + "/**");
      }
    }
    // Empty only when there were no patterns at all.
    if(patternList.isEmpty()) {
      return null;
    }
    FileSystem fs = FileSystems.getDefault();
    String result = "glob:{" + String.join(",", patternList) + "}";
    return fs.getPathMatcher(result);
  }

  public static String getRegularExpressionForGlobPattern(@NotNull Collection<String> specs,
                                                          @NotNull VirtualFile baseDirectory,
                                                          @NotNull WildCardType usage) {
    return getRegularExpressionForGlobPattern(specs, baseDirectory.getPath(), usage);
  }

  public static String getRegularExpressionForGlobPattern(@NotNull Collection<String> specs,
                                                          @NotNull String canonicalBaseUrl,
                                                          @NotNull WildCardType usage) {
    // Returns null for no specs, and again below when every spec was empty or skipped.
    if (ContainerUtil.isEmpty(specs)) {
      return null;
    }


    StringBuilder pattern = new StringBuilder();
    boolean hasWrittenSubPattern = false;
    specLoop:
    for (String spec : specs) {
      if (StringUtil.isEmpty(spec)) {
        continue;
      }
      StringBuilder subPattern = new StringBuilder();
      boolean hasRecursiveDirectoryWildcard = false;
      boolean hasWrittenComponent = false;
      // The first component is the root without its trailing slash. If a spec resolves to
      // "/p/src", the components are "", "p" and "src".
      List<String> components = getNormalizedPathComponents(FileUtil.toSystemIndependentName(spec), canonicalBaseUrl);
      String lastUsage = components.get(components.size() - 1);
      if (usage != WildCardType.EXCLUDE && !StringUtil.isEmpty(lastUsage)) {
        // If the last path component has an extension, then treat the path as a file.
        // Otherwise, treat it as a directory and recursively match all files.
        if (TWO_ASTERISK.equals(lastUsage)) {
          continue;
        }
        else if (!lastUsage.contains(".") && !lastUsage.contains("*")) {
          components = new ArrayList<>(components);
          components.add(TWO_ASTERISK);
          components.add("*");
        }

      }

      // Counts the groups opened for DIRECTORIES usage; the loop after the components closes each
      // as ")?", so every deeper component is optional and any ancestor prefix of the path
      // matches.
      int optionalCount = 0;
      for (String component : components) {
        if (TWO_ASTERISK.equals(component)) {
          if (hasRecursiveDirectoryWildcard) {
            // A spec with more than one recursive wildcard is skipped entirely
            continue specLoop;
          }
          // "**" matches zero or more directories and brings its own leading slash, so no
          // separator is written before it.
          subPattern.append("(\\/.+?)?");
          hasRecursiveDirectoryWildcard = true;
          hasWrittenComponent = true;
        }
        else {
          if (usage == WildCardType.DIRECTORIES) {
            subPattern.append('(');
            optionalCount++;
          }
          // Separators go only between components, never before the first, which is the root.
          if (hasWrittenComponent) {
            subPattern.append("\\/");
          }
          hasWrittenComponent = true;
          subPattern.append(escapeSymbols(component));
        }
      }
      while (optionalCount > 0) {
        subPattern.append(")?");
        optionalCount--;
      }

      if (hasWrittenSubPattern) {
        pattern.append("|");
      }
      // Each surviving spec becomes one parenthesised alternative.
      pattern.append("(").append(subPattern).append(")");
      hasWrittenSubPattern = true;

    }
    if (StringUtil.isEmpty(pattern)) {
      return null;
    }

    // Trace for specs ["src"] resolving to "/p/src" with FILES: components "", "p", "src", "**",
    // "*" give ^((\/p\/src(\/.+?)?\/[^\/]*))$. With EXCLUDE, the tail ($|\/) also matches paths
    // below an excluded directory.
    return "^(" + pattern + (usage == WildCardType.EXCLUDE ? ")($|\\/)" : ")$");
  }

  private static String escapeSymbols(String component) {
    // After every character is escaped, the escaped "*" becomes any run of non-slash characters
    // and the escaped "?" becomes exactly one non-slash character.
    String escapedString = StringUtil.escapeToRegexp(component);
    escapedString = escapedString.replace("\\*", "[^\\/]*");
    return escapedString.replace("\\?", "[^\\/]");
  }

  /**
   * Resolves the spec against the base url and splits it into the root followed by the path components.
   */
  private static List<String> getNormalizedPathComponents(@NotNull String spec, @NotNull String baseUrl) {
    String stringPath = JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, spec);
    // Without a base url, the resolved path is split on "/" with no separate root component.
    if (baseUrl.isEmpty()) {
      return StringUtil.split(stringPath, "/");
    }
    int rootLength = getRootLength(stringPath);
    String root = stringPath.substring(0, rootLength);
    // The root is kept as one component with its trailing slash removed, so "c:/" becomes "c:" and
    // "/" becomes the empty string.
    List<String> result = ContainerUtil.newArrayList(StringUtil.trimEnd(root, '/'));
    result.addAll(StringUtil.split(stringPath.substring(rootLength), "/"));
    return result;
  }

  public static boolean isRootDiskPath(@NotNull String stringPath) {
    return FileUtil.isAbsolute(stringPath);
  }

  /**
   * Returns the length of the root component of a path-string that has already
   * been normalised with forward slashes and a trailing slash.
   *
   * For example, given "c:/foo/bar/", returns 3 for "c:/"
   * @param absoluteNormalizedPath normalized path to a file
   * @return length of root
   */
  private static int getRootLength(@NotNull String absoluteNormalizedPath) {
    if (StringUtil.isEmpty(absoluteNormalizedPath)) return 0;

    // Examples: "/foo" gives 1, "//server/x" gives 9 ("//server/"), "//server/share/x" gives 15
    // ("//server/share/"), and "//server" alone gives 2.
    if (absoluteNormalizedPath.charAt(0) == '/') {
      // plain root `/`
      if (absoluteNormalizedPath.length() == 1 || absoluteNormalizedPath.charAt(1) != '/') return 1;

      // flatten UNC roots, `//server` => `//server/`
      int p1 = absoluteNormalizedPath.length() > 2 ? absoluteNormalizedPath.indexOf("/", 2) : -1;
      if (p1 < 0) return 2;
      int p2 = absoluteNormalizedPath.length() > p1 + 1 ? absoluteNormalizedPath.indexOf("/", p1 + 1) : -1;
      if (p2 < 0) return p1 + 1;
      return p2 + 1;
    }
    // "c:/x" gives 3 and "c:x" gives 2.
    if ((absoluteNormalizedPath.length() > 1) && (absoluteNormalizedPath.charAt(1) == ':')) {
      // `c:/` or `c:foo`
      return absoluteNormalizedPath.charAt(2) == '/' ? 3 : 2;
    }

    if (absoluteNormalizedPath.lastIndexOf("file:///", 0) == 0) {
      return "file:///".length();
    }
    int idx = absoluteNormalizedPath.indexOf("://");
    if (idx != -1) return idx + "://".length();
    return 0;
  }

  public static boolean allowJS(@Nullable PsiFile file) {
    // Uses the overload that drops JS configs, so a file governed only by a JS config reports
    // false.
    TypeScriptConfig config = getConfigForPsiFile(file);
    if(config == null) {
      return false;
    }
    return config.allowJs();
  }
}
