/*
 * Finds the TypeScript config that applies to a file, edits a config's "files" or "include" array
 * through JSON PSI, and turns tsconfig glob specs into one regular expression. Config lookups go
 * through TypeScriptConfigService, and the per-PsiFile lookup is cached and recomputed after any
 * PSI change. Array edits need write access: they rebuild the array text, parse it inside a
 * temporary JSON object and swap the old array node for the new one. Glob conversion splits each
 * spec into a root plus path components, escapes each one and joins the per-spec patterns with
 * alternation.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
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
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigUtil {

  /**
   * Picks the regex shape: EXCLUDE also matches anything below a matched path, DIRECTORIES makes
   * every plain component optional so parent directories match, and FILES needs a full match; only
   * non-EXCLUDE usages expand a bare directory spec.
   */
  public enum WildCardType {
    EXCLUDE, DIRECTORIES, FILES
  }

  public static final String TWO_ASTERISK = "**";

  @Nullable
  public static String getNonStandardProjectFileName(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    // Returns null when no config applies, because isNonStandardName treats a null config as
    // standard.
    final TypeScriptConfig config = getConfigForFile(project, virtualFile);
    return isNonStandardName(config)
           ? FileUtil.toSystemDependentName(config.getConfigFile().getPath())
           : null;
  }

  @Nullable
  public static String toLibraryName(@NotNull String rawName) {
    // Lower-casing comes first, so "ES6" maps to "es2015" and any other name is returned
    // lower-cased, e.g. "DOM" becomes "dom".
    rawName = StringUtil.toLowerCase(rawName);
    if (rawName.equals("es6")) {
      return "es2015";
    }
    else if (rawName.equals("es7"))
      return "es2016";
    else {
      return rawName;
    }
  }

  public static boolean hasConfigsWithNonStandardName(@NotNull Project project) {
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    if (service == null) return false;
    final Collection<? extends TypeScriptConfig> configs = service.getConfigFiles();
    // The comparison ignores case, so "TSConfig.json" counts as standard while
    // "tsconfig.base.json" does not.
    return configs.stream()
      .anyMatch(config -> !config.getConfigFile().getName().equalsIgnoreCase("tsconfig.json"));
  }

  public static boolean isNonStandardName(@Nullable TypeScriptConfig config) {
    if (config == null) return false;
    return isNonStandardName(config.getConfigFile());
  }

  public static boolean isNonStandardName(@NotNull VirtualFile configFile) {
    return !configFile.getName().equalsIgnoreCase("tsconfig.json");
  }

  @Nullable
  private static JsonProperty getFilesProperty(Project project, TypeScriptConfig config) {
    final PsiFile configFile = PsiManager.getInstance(project).findFile(config.getConfigFile());
    return getProperty(configFile, "files");
  }

  @Nullable
  private static JsonProperty getIncludeProperty(Project project, TypeScriptConfig config) {
    final PsiFile configFile = PsiManager.getInstance(project).findFile(config.getConfigFile());
    return getProperty(configFile, "include");
  }

  @Nullable
  private static JsonProperty getProperty(@Nullable PsiFile file, @NotNull String propertyName) {
    // Looks only at the top-level object; a missing file or a root that is not a JSON object gives
    // null.
    if (file == null) return null;
    JsonObject root = PsiTreeUtil.getChildOfType(file, JsonObject.class);
    if (root == null) return null;
    return root.findProperty(propertyName);
  }

  public static boolean addVirtualFileToConfigFiles(Project project, VirtualFile file, final TypeScriptConfig config) {
    // Must run inside a write action, and only file-based configs are accepted; "files" is
    // preferred and "include" is the fallback.
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    assert (!config.isDirectoryBased());
    JsonProperty propertyFiles = getFilesProperty(project, config);
    if (propertyFiles == null) {
      propertyFiles = getIncludeProperty(project, config);
      if (propertyFiles == null) return false;
    }


    // An empty array is refused because the text insert below always adds a leading comma, which
    // would give an invalid "[,...]".
    final JsonArray arrayValue = (JsonArray)propertyFiles.getValue();
    if (arrayValue == null) return false;
    final List<JsonValue> values = arrayValue.getValueList();
    if (values.isEmpty()) return false;
    final String filesPropertyText = arrayValue.getText();
    final StringBuilder builder = new StringBuilder(filesPropertyText);
    // Uses '/' if the array text has a slash after its first character, otherwise the platform
    // separator, so the new entry follows the style already in use.
    final String relativeAddingPath = VfsUtilCore.findRelativePath(config.getConfigFile(), file,
                                                                   filesPropertyText.indexOf("/") > 0 ? '/' : File.separatorChar);
    // Inserts before the closing bracket, e.g. ["a.ts"] becomes ["a.ts","src/b.ts"].
    final int lastBracketIndex = filesPropertyText.lastIndexOf("]");
    builder.insert(lastBracketIndex, ",\"" + relativeAddingPath + "\"");

    // The array is not edited in place: the rebuilt text is parsed as a new JSON value and
    // replaces the old node.
    arrayValue.replace(createJSONAndGetPropertyValue(project, builder.toString()));
    return true;
  }

  @NotNull
  private static JsonValue createJSONAndGetPropertyValue(@NotNull Project project, @NotNull String propertyValue) {
    // The name only anchors the temporary object; just its value is returned.
    final String propertyName = "tempName";
    return ObjectUtils.assertNotNull(createJsonProperty(project, propertyName, propertyValue, false).getValue());

  }

  @NotNull
  public static JsonProperty createJsonProperty(@NotNull Project project, @NotNull String propertyName, @NotNull String propertyValue, boolean withComma) {
    // The value is spliced in as raw JSON text, e.g. name "files", value ["a"] and withComma true
    // give { "files":["a"], }; the assert fails if the text does not parse into that property.
    final String configFileText = String.format("{ \"" + propertyName + "\":%s" + (withComma ? "," : "") + " }", propertyValue);
    final PsiFile file = PsiFileFactory.getInstance(project).createFileFromText(JsonLanguage.INSTANCE, configFileText);
    return ObjectUtils.assertNotNull(getProperty(file, propertyName));
  }


  public static boolean strictNullChecks(@Nullable PsiElement context) {
    // Null, invalid and non-TypeScript elements, and files with no config, all count as not
    // strict.
    if (context != null && context.isValid() && DialectDetector.isTypeScript(context)) {
      TypeScriptConfig config = getConfigForPsiFile(context.getContainingFile());
      return config != null && config.strictNullChecks();
    }

    return false;
  }

  @Nullable
  public static String getOutDirectory(VirtualFile baseFile, String relativeOrAbsolutePath) {
    // An empty path gives null, and an absolute path is returned unchanged without checking that
    // it exists.
    if (StringUtil.isEmpty(relativeOrAbsolutePath)) return null;
    if (FileUtil.isAbsolute(relativeOrAbsolutePath)) return relativeOrAbsolutePath;

    // A relative path is canonicalized, e.g. "./out/../dist" to "dist", split into names and
    // resolved below baseFile; null if that directory is not found.
    VirtualFile vFile = VfsUtil.findRelativeFile(baseFile, ArrayUtil.toStringArray(FileUtil.splitPath(FileUtil.toCanonicalPath(relativeOrAbsolutePath))));
    return vFile == null ? null : vFile.getCanonicalPath();
  }

  private static final Key<ParameterizedCachedValue<TypeScriptConfig, PsiFile>> CACHE_KEY = Key.create("TypeScript.PsiFile.To.Config");
  /**
   * Adapts computeConfig to the parameterized cache so the PsiFile is passed in as the parameter.
   */
  private static final ParameterizedCachedValueProvider<TypeScriptConfig, PsiFile> CACHED_CONFIG_PROVIDER = psiFile -> computeConfig(psiFile);

  @Nullable
  public static TypeScriptConfig getConfigForPsiFile(@NotNull PsiFile file) {
    // Config lookup needs indexes, so during indexing the answer is null and nothing is cached.
    if (DumbService.isDumb(file.getProject())) return null;

    return CachedValuesManager.getManager(file.getProject()).getParameterizedCachedValue(file, CACHE_KEY, CACHED_CONFIG_PROVIDER, false, file);
  }

  @Nullable
  public static TypeScriptConfig getConfigForFile(@Nullable Project project, @NotNull VirtualFile file) {
    // Callers must hold read access; a null project yields null.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (project == null) return null;
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);

    return service.getPreferableConfig(file);
  }

  @Nullable
  @Deprecated
  public static VirtualFile getNearestParentConfig(@Nullable VirtualFile file) {
    if (file == null) return null;
    // Starts at the file's own directory, or at the file itself when it is a directory, and walks
    // upward to the first exact "tsconfig.json", stopping at an invalid directory.
    VirtualFile toSearch = file.isDirectory() ? file : file.getParent();
    while (toSearch != null && toSearch.isValid()) {
      VirtualFile candidate = toSearch.findChild("tsconfig.json");
      if (candidate != null) return candidate;
      toSearch = toSearch.getParent();
    }
    return null;
  }

  @Nullable
  public static TypeScriptConfig getNearestParentConfig(@Nullable VirtualFile file,
                                                        @NotNull Collection<? extends TypeScriptConfig> configs) {
    // Null when no config sits in an ancestor directory.
    return ContainerUtil.getFirstItem(getNearestParentConfigs(file, configs));
  }

  @NotNull
  public static Collection<? extends TypeScriptConfig> getNearestParentConfigs(@Nullable VirtualFile file,
                                                                               @NotNull Collection<? extends TypeScriptConfig> configs) {
    if (file == null) return Collections.emptyList();
    // With zero or one config the collection is returned unchanged, even if that config is not an
    // ancestor of the file.
    if (configs.size() <= 1) return configs;

    // The search starts at the parent, so configs in a directory passed as file itself are not
    // matched.
    VirtualFile toSearch = file.getParent();
    Collection<TypeScriptConfig> result = null;
    while (toSearch != null) {
      for (TypeScriptConfig config : configs) {
        if (config.getConfigDirectory().equals(toSearch)) {
          if (result == null) {
            result = ContainerUtil.newSmartList();
          }
          result.add(config);
        }
      }

      // All configs in the nearest matching directory are returned together, so several configs in
      // one folder come back as a group.
      if (result != null) return result;
      toSearch = toSearch.getParent();
    }

    return ContainerUtil.emptyList();
  }

  @Nullable
  public static String getRegularExpressionForGlobPattern(@NotNull Collection<String> specs,
                                                          @NotNull VirtualFile baseDirectory,
                                                          @NotNull WildCardType usage) {
    // Null or empty specs give null, as does a set whose every spec is skipped.
    if (ContainerUtil.isEmpty(specs)) return null;

    StringBuilder pattern = new StringBuilder();
    boolean hasWrittenSubPattern = false;
    specLoop:
    for (String spec : specs) {
      if (StringUtil.isEmpty(spec)) continue;

      StringBuilder subPattern = new StringBuilder();
      boolean hasRecursiveDirectoryWildcard = false;
      boolean hasWrittenComponent = false;
      List<String> components = getNormalizedPathComponents(FileUtil.toSystemIndependentName(spec), baseDirectory);
      // The first component is always the root, possibly empty, so this list is never empty.
      String lastUsage = components.get(components.size() - 1);
      if (usage != WildCardType.EXCLUDE
          && !StringUtil.isEmpty(lastUsage)) {
        if ("**".equals(lastUsage)) {
          continue;
        }
        if (!lastUsage.contains(".")
            && !lastUsage.contains("*")) {
          components = ContainerUtil.newArrayList(components);
          components.add("**");
          components.add("*");
        }
      }

      // Counts groups opened for DIRECTORIES that must be closed with ")?" once the spec ends.
      int optionalCount = 0;
      for (String component : components) {
        if ("**".equals(component)) {
          // a second recursive wildcard makes the whole spec unusable
          if (hasRecursiveDirectoryWildcard) {
            continue specLoop;
          }
          subPattern.append("(\\/.+?)?");
          hasRecursiveDirectoryWildcard = true;
          hasWrittenComponent = true;
        }
        else {
          if (usage == WildCardType.DIRECTORIES) {
            // Nesting makes each deeper component optional, e.g. root "", "a", "b" gives
            // ((\/a(\/b)?)?)?, which matches "", "/a" and "/a/b".
            subPattern.append('(');
            optionalCount++;
          }

          // The first component, usually the empty root, gets no separator, which re-creates the
          // leading slash of an absolute path.
          if (hasWrittenComponent) {
            subPattern.append("\\/");
          }

          subPattern.append(escapeSymbols(component));
          hasWrittenComponent = true;
        }
      }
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

    if (StringUtil.isEmpty(pattern)) return null;
    // For EXCLUDE, ($|\/) lets an excluded directory also match every path beneath it.
    return "^(" + pattern + (usage == WildCardType.EXCLUDE ? ")($|\\/)" : ")$");
  }

  private static String escapeSymbols(String component) {
    String escapedString = StringUtil.escapeToRegexp(component);
    // After escaping, a literal * becomes [^\/]* (any run within one segment) and ? becomes [^\/]
    // (one character), so wildcards never cross a slash.
    escapedString = escapedString.replace("\\*", "[^\\/]*");
    escapedString = escapedString.replace("\\?", "[^\\/]");
    return escapedString;
  }

  private static List<String> getNormalizedPathComponents(String spec, VirtualFile baseDirectory) {
    // The spec first goes through JSPathMappingsUtil with baseDirectory before being split.
    String stringPath = JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(baseDirectory, spec);

    final int rootLength = getRootLength(stringPath);
    String root = stringPath.substring(0, rootLength);
    // Trimming the root's trailing slash turns "/" into "" and "C:/" into "C:", so joining
    // components with an escaped slash restores the separator.
    List<String> result = ContainerUtil.newArrayList(StringUtil.trimEnd(root, '/'));
    List<String> relativeComponents = StringUtil.split(stringPath.substring(rootLength), "/");
    result.addAll(relativeComponents);
    return result;
  }

  public static boolean isRootDiskPath(@NotNull String stringPath) {
    return FileUtil.isAbsolute(stringPath);
  }

  private static int getRootLength(@NotNull String absoluteNormalizedPath) {
    if (StringUtil.isEmpty(absoluteNormalizedPath)) return 0;

    if (absoluteNormalizedPath.charAt(0) == '/') {
      if (absoluteNormalizedPath.length() > 1 && absoluteNormalizedPath.charAt(1) != '/') return 1;

      final int p1 = absoluteNormalizedPath.length() > 2 ? absoluteNormalizedPath.indexOf("/", 2) : -1;
      if (p1 < 0) return 2;

      final int p2 = absoluteNormalizedPath.length() > p1 + 1 ? absoluteNormalizedPath.indexOf("/", p1 + 1) : -1;
      if (p2 < 0) return p1 + 1;

      return p2 + 1;
    }

    if (absoluteNormalizedPath.length() > 1 && absoluteNormalizedPath.charAt(1) == ':') {
      if (absoluteNormalizedPath.length() > 2 && absoluteNormalizedPath.charAt(2) == '/') return 3;
      return 2;
    }
    if (absoluteNormalizedPath.lastIndexOf("file:///", 0) == 0) return "file:///".length();
    final int idx = absoluteNormalizedPath.indexOf("://");
    if (idx != -1) return idx + "://".length();

    return 0;
  }

  private static CachedValueProvider.Result<TypeScriptConfig> computeConfig(PsiFile psiFile) {
    // The original file is used so that in-memory copies share the config of the real file; with
    // no virtual file the null result is still cached.
    final VirtualFile file = psiFile.getOriginalFile().getVirtualFile();
    final Project project = psiFile.getProject();

    final TypeScriptConfig config = file == null ? null : TypeScriptConfigUtil.getConfigForFile(project, file);

    // Depending on the global PSI modification count drops the cached config after any PSI change.
    return CachedValueProvider.Result.create(config, PsiModificationTracker.MODIFICATION_COUNT);
  }
}
