/*
 * Finds the TypeScript config that governs a source file, reads and edits a config's JSON, and
 * turns tsconfig glob specs into one regular expression. Config lookup asks
 * TypeScriptConfigService for the configs that include a file, then prefers the one whose
 * directory is the nearest ancestor. getConfigForPsiFile caches that answer on each PSI file until
 * any PSI change. Adding a file to a config rewrites the "files" or "include" array as text and
 * reparses it, and needs write access. Glob conversion splits each spec into a root plus path
 * components, then joins the per-spec patterns into one anchored alternation whose ending depends
 * on WildCardType.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.psi.JSType;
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
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigUtil {
  /**
   * Key under which each PsiFile stores its cached config; the value is parameterized so the
   * provider receives that same file.
   */
  private static final Key<ParameterizedCachedValue<TypeScriptConfig, PsiFile>> CACHE_KEY = Key.create("TypeScript.PsiFile.To.Config");

  /**
   * Returns null both when no config is found and when the config is named tsconfig.json in any
   * letter case; otherwise returns its path with system-dependent separators.
   */
  public static String getNonStandardProjectFileName(@NotNull final Project project, @NotNull final VirtualFile el) {
    final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(project, el);
    return isNonStandardName(config) ?
           FileUtil.toSystemDependentName(config.getConfigFile().getPath()) :
           null;
  }

  /**
   * Lowercases first, so "ES6" becomes "es6" and then "es2015"; any other name is only lowercased.
   */
  public static String toLibraryName(@NotNull String rawName) {
    rawName = StringUtil.toLowerCase(rawName);
    if (rawName.equals("es6")) return "es2015";
    if (rawName.equals("es7")) return "es2016";
    return rawName;
  }

  public static boolean hasConfigsWithNonStandardName(@NotNull Project project) {
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    if (service == null) {
      return false;
    }
    return service.getConfigFiles().stream().anyMatch(el -> !el.getConfigFile().getName().equalsIgnoreCase("tsconfig.json"));
  }

  public static boolean isNonStandardName(@Nullable TypeScriptConfig config) {
    if (config == null) {
      return false;
    }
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
    // Only the first top-level JsonObject is searched, so a file whose root is not an object
    // yields null.
    final JsonObject jsonObject = PsiTreeUtil.getChildOfType(file, JsonObject.class);
    if (jsonObject == null) {
      return null;
    }
    return jsonObject.findProperty(propertyName);
  }

  /**
   * Appends the file to "files", or to "include" when "files" is absent; returns false when
   * neither exists, the value is null or the array is empty.
   */
  public static boolean addVirtualFileToConfigFiles(Project project, VirtualFile file, final TypeScriptConfig config) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    assert !config.isDirectoryBased();

    JsonProperty property = getFilesProperty(project, config);
    if (property == null) {
      property = getIncludeProperty(project, config);
      if (property == null) return false;
    }
    JsonArray value = (JsonArray)property.getValue();
    if (value == null) return false;
    List<JsonValue> list = value.getValueList();
    // An empty array is refused because the insertion below always writes a leading comma, and
    // "[]" would become "[,\"x\"]".
    if (list.isEmpty()) return false;

    String text = value.getText();
    StringBuilder builder = new StringBuilder(text);
    // The separator follows the existing text: a '/' after index 0, as in ["src/a.ts"], selects
    // '/', otherwise the platform separator. The path is relative to the config file.
    String path = VfsUtilCore.findRelativePath(config.getConfigFile(), file, text.indexOf("/") > 0 ? '/' : File.separatorChar);
    int i = text.lastIndexOf("]");
    // Inserting before the last ']' turns ["a.ts"] into ["a.ts","b.ts"].
    builder.insert(i, ",\"" + path + "\"");
    // The whole array element is swapped for one parsed from the new text, not edited in place.
    value.replace(createJSONAndGetPropertyValue(project, builder.toString()));
    return true;
  }

  /**
   * Wraps the text as the value of a dummy property, e.g. { "tempName":["a.ts","b.ts"] }, parses
   * it in a fresh JSON file and returns that property's value.
   */
  private static JsonValue createJSONAndGetPropertyValue(Project project, String propertyValue) {
    String tempName = "tempName";
    String json = String.format("{ \"" + tempName + "\":%s }", propertyValue);
    PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(JsonLanguage.INSTANCE, json);
    JsonProperty property = getProperty(psiFile, tempName);
    assert property != null;
    return property.getValue();
  }

  public static boolean strictNullChecks(@Nullable final JSType type) {
    if (type == null || !type.isTypeScript()) return false;
    return strictNullChecks(type.getSource().getSourceElement());
  }

  public static boolean strictNullChecks(@Nullable final PsiElement context) {
    // A null or invalid element counts as not strict, as does a file with no config.
    if (context == null || !context.isValid()) return false;
    final TypeScriptConfig file = getConfigForPsiFile(context.getContainingFile());
    return file != null && file.strictNullChecks();
  }

  /**
   * Absolute paths come back unchanged; a relative one is canonicalized, split and resolved
   * against baseFile. Returns null for an empty input or a missing target.
   */
  public static String getOutDirectory(final VirtualFile baseFile, String relativeOrAbsolutePath) {
    if (StringUtil.isEmpty(relativeOrAbsolutePath)) return null;
    if (FileUtil.isAbsolute(relativeOrAbsolutePath)) return relativeOrAbsolutePath;
    VirtualFile file = VfsUtil.findRelativeFile(baseFile, ArrayUtil.toStringArray(FileUtil.splitPath(FileUtil.toCanonicalPath(relativeOrAbsolutePath))));
    return file == null ? null : file.getCanonicalPath();
  }

  @Nullable
  public static TypeScriptConfig getConfigForPsiFile(@NotNull PsiFile file) {
    // No config is returned in dumb mode, and nothing is cached then.
    if (DumbService.isDumb(file.getProject())) return null;
    // The result, null included, stays cached on the file until the PSI modification count
    // changes.
    return CachedValuesManager.getManager(file.getProject()).getParameterizedCachedValue(file, CACHE_KEY, CACHED_CONFIG_PROVIDER, false, file);
  }

  private static final ParameterizedCachedValueProvider<TypeScriptConfig, PsiFile> CACHED_CONFIG_PROVIDER = new ParameterizedCachedValueProvider<TypeScriptConfig, PsiFile>() {
    @Nullable
    @Override
    public CachedValueProvider.Result<TypeScriptConfig> compute(PsiFile param) {
      // Using the original file lets non-physical copies resolve the real file's config; a file
      // with no VirtualFile gets null.
      final VirtualFile file = param.getOriginalFile().getVirtualFile();
      final Project project = param.getProject();
      final TypeScriptConfig config = file == null ? null : TypeScriptConfigUtil.getConfigForFile(project, file);
      return CachedValueProvider.Result.create(config, PsiModificationTracker.MODIFICATION_COUNT);
    }
  };

  @Nullable
  public static TypeScriptConfig getConfigForFile(@Nullable final Project project, @NotNull final VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Collection<TypeScriptConfig> filteredConfigs = TypeScriptConfigService.Provider.getConfigInclude(project, file);

    if (filteredConfigs.isEmpty()) return null;

    assert project != null;

    TypeScriptConfig entry = getNearestParentConfig(file, filteredConfigs);
    if (entry != null) return entry;

    return ContainerUtil.getFirstItem(filteredConfigs);
  }

  @Nullable
  public static VirtualFile getNearestParentConfig(@Nullable final VirtualFile file) {
    if (file == null) return null;
    // A directory is searched from itself; a file from its parent. The walk stops at the first
    // tsconfig.json found or at an invalid directory.
    VirtualFile toSearch = file.isDirectory() ? file : file.getParent();

    while (toSearch != null && toSearch.isValid()) {
      VirtualFile child = toSearch.findChild("tsconfig.json");
      if (child != null) return child;
      toSearch = toSearch.getParent();
    }
    return null;
  }

  @Nullable
  public static TypeScriptConfig getNearestParentConfig(@Nullable final VirtualFile file, @NotNull Collection<TypeScriptConfig> configs) {
    if (file == null) return null;

    // With zero or one candidate there is nothing to choose: return it or null.
    if (configs.size() <= 1) return ContainerUtil.getFirstItem(configs);

    // Each ancestor is tested against every config's directory, so the closest match wins; null
    // means no config lies above the file.
    VirtualFile toSearch = file.getParent();

    while (toSearch != null) {
      for (TypeScriptConfig config : configs) {
        if (config.getConfigDirectory().equals(toSearch)) {
          return config;
        }
      }

      toSearch = toSearch.getParent();
    }
    return null;
  }

  /**
   * The recursive-directory wildcard of glob specs.
   */
  public static final String TWO_ASTERISK = "**";

  /**
   * Builds a single regular expression matching any of the given tsconfig glob specs.
   */
  @Nullable
  public static String getRegularExpressionForGlobPattern(@NotNull Collection<String> specs, @NotNull VirtualFile baseDirectory, @NotNull TypeScriptConfigUtil.WildCardType usage) {
    // Returns null for empty specs or when every spec is skipped.
    if (ContainerUtil.isEmpty(specs)) return null;

    StringBuilder pattern = new StringBuilder();
    boolean hasWrittenSubPattern = false;

    specs:
    for (String spec : specs) {

      if (StringUtil.isEmpty(spec)) continue;

      StringBuilder subPattern = new StringBuilder();
      boolean hasRecursiveDirectoryWildcard = false;
      boolean hasWrittenComponent = false;

      List<String> components = getNormalizedPathComponents(FileUtil.toSystemIndependentName(spec), baseDirectory);
      String lastUsage = components.get(components.size() - 1);
      // For FILES and DIRECTORIES, a last component with no '.' or '*' is treated as a directory
      // and gets "**" and "*" appended; a spec ending in "**" is dropped. EXCLUDE specs stay as
      // written.
      if (usage != WildCardType.EXCLUDE && !StringUtil.isEmpty(lastUsage)) {
        if (TWO_ASTERISK.equals(lastUsage)) continue;

        if (!lastUsage.contains(".") && !lastUsage.contains("*")) {
          components = ContainerUtil.newArrayList(components);
          components.add(TWO_ASTERISK);
          components.add("*");
        }
      }

      int optionalCount = 0;
      for (String component : components) {
        // For /p/src the components are "", "p", "src", "**", "*", giving \/p\/src(\/.+?)?\/[^\/]*
        // for FILES.
        if (TWO_ASTERISK.equals(component)) {
          if (hasRecursiveDirectoryWildcard) {
            // A second "**" in one spec drops the whole spec.
            continue specs;
          }
          // The optional group matches zero or more directory levels.
          subPattern.append(("(\\/.+?)?"));
          hasRecursiveDirectoryWildcard = true;
          hasWrittenComponent = true;
        }
        else {
          // For DIRECTORIES, each plain component opens a group closed as ")?" below, so any
          // leading part of the path also matches, e.g. (a(\/b)?)?.
          if (usage == WildCardType.DIRECTORIES) {
            subPattern.append('(');
            optionalCount++;
          }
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
    // EXCLUDE also accepts a trailing "/...", so an excluded directory covers everything beneath
    // it; the other types must match the whole path.
    return "^(" + pattern + (usage == WildCardType.EXCLUDE ? ")($|\\/)" : ")$");
  }

  /**
   * Escapes the component, then turns escaped '*' into [^\/]* and '?' into [^\/], so wildcards
   * never cross a separator.
   */
  private static String escapeSymbols(String component) {
    String escapedString = StringUtil.escapeToRegexp(component);
    escapedString = escapedString.replace("\\*", "[^\\/]*");
    escapedString = escapedString.replace("\\?", "[^\\/]");
    return escapedString;
  }

  /**
   * Resolves the spec against the base directory (absolute specs kept), then returns the root with
   * its trailing '/' trimmed, followed by the non-empty segments.
   */
  private static List<String> getNormalizedPathComponents(String spec, VirtualFile baseDirectory) {
    String stringPath = JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(baseDirectory, spec);

    int rootLength = getRootLength(stringPath);
    String root = stringPath.substring(0, rootLength);
    List<String> result = ContainerUtil.newArrayList(StringUtil.trimEnd(root, '/'));
    result.addAll(StringUtil.split(stringPath.substring(rootLength), "/"));
    return result;
  }

  public static boolean isRootDiskPath(@NotNull String stringPath) {
    return FileUtil.isAbsolute(stringPath);
  }

  private static int getRootLength(@NotNull String absoluteNormalizedPath) {
    if (StringUtil.isEmpty(absoluteNormalizedPath)) {
      return 0;
    }

    if (absoluteNormalizedPath.charAt(0) == '/') {
      if (absoluteNormalizedPath.length() == 1 || absoluteNormalizedPath.charAt(1) != '/') return 1;

      int p1 = absoluteNormalizedPath.length() > 2 ? absoluteNormalizedPath.indexOf("/", 2) : -1;
      if (p1 < 0) return 2;

      int p2 = absoluteNormalizedPath.length() > p1 + 1 ? absoluteNormalizedPath.indexOf("/", p1 + 1) : -1;
      if (p2 < 0) return p1 + 1;

      return p2 + 1;
    }

    if (absoluteNormalizedPath.length() > 1 && absoluteNormalizedPath.charAt(1) == ':') {
      if (absoluteNormalizedPath.length() > 2 && absoluteNormalizedPath.charAt(2) == '/') return 3;

      return 2;
    }
    // lastIndexOf with a start index of 0 acts as a startsWith check.
    if (absoluteNormalizedPath.lastIndexOf("file:///", 0) == 0) return "file:///".length();

    int idx = absoluteNormalizedPath.indexOf("://");
    if (idx != -1) return idx + "://".length();

    return 0;
  }

  /**
   * Selects whether specs are expanded and how the final pattern must end.
   */
  public enum WildCardType {
    EXCLUDE, DIRECTORIES, FILES
  }
}
