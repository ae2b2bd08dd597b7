/*
 * Builds a read-only snapshot of a tsconfig-style JSON file's compiler settings from its PSI tree.
 * getSimpleConfigImpl is the entry point. It needs read access and takes the file's top-level JSON
 * object. It then picks one of two constructors: one that fills in defaults when there is no
 * object, and one that parses the object. Most values come eagerly from the "compilerOptions"
 * object, and every option is also kept as raw text in a name-to-text map that the
 * hasCompilerOption and raw-option queries use. The files list, type roots, root dirs, baseUrl and
 * rootDir are resolved against the config directory only when they are first asked for.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigIncludeBase;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigPatternInclude;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TypeScriptConfigImpl extends TypeScriptConfigBase {

  /**
   * Resolves the raw "rootDir" option against the config directory on first use, and yields null
   * when the option is absent. It is lazy, so it reads myOptions only after a constructor has set
   * it.
   */
  private final NullableLazyValue<VirtualFile> myRootDirValue = NullableLazyValue.createValue(() -> {
    String dir = getRootDir();

    return dir == null ? null : JSPathMappingsUtil.getRelativeOrAbsoluteFilePath(dir, getConfigDirectory());
  });

  @NotNull
  private final VirtualFile myConfigFile;

  @NotNull
  private final Map<String, String> myOptions;

  @NotNull
  private final VirtualFile myConfigDirectory;

  /**
   * Resolved lazily because turning each "files" entry into a file means resolving references. The
   * defaults constructor stores a constant empty list instead.
   */
  @NotNull
  private final NotNullLazyValue<Collection<VirtualFile>> myFilesList;
  @NotNull
  private final Collection<String> myExcludePatterns;
  @NotNull
  private final Collection<String> myIncludedPatterns;
  private final boolean myAllowJs;
  private final boolean myCheckJs;
  private final boolean mySuppressExcessPropertyChecks;
  @NotNull
  private final LanguageTarget myLanguageTarget;
  /**
   * These three flags record only whether the "files", "include" and "exclude" properties exist,
   * not whether their values are usable arrays.
   */
  private final boolean myHasFilesList;
  private final boolean myHasIncludeList;
  private final boolean myHasExcludeList;
  @NotNull
  private final Collection<String> myRootDirs;
  @NotNull
  private final Collection<JSModulePathSubstitution> myPaths;
  @Nullable
  private final String myBaseUrl;
  private final boolean myInlineSourceMap;
  private final boolean mySourceMap;
  @Nullable
  private final VirtualFile myExtendsPath;
  @NotNull
  private final Project myProject;
  private final boolean myHasErrors;
  /**
   * True when the config has neither "files" nor "include". The defaults constructor always sets
   * it to true.
   */
  private final boolean myDirectoryBased;
  @Nullable
  private final String myModuleResolution;
  @Nullable
  private final String myModule;
  @NotNull
  private final List<String> myPlugins = new ArrayList<>();
  private final boolean myHasExplicitCompileOnSave;
  private final boolean myNoImplicitAny;
  private final boolean myNoImplicitThis;
  private final boolean myStrictNullChecks;
  private final boolean myStrictBindCallApply;
  private final boolean myStrict;
  private final boolean myNoLib;
  private final boolean myPreserveSymlinks;
  private final boolean myKeyofStringsOnly;
  private final boolean myExperimentalDecorators;
  @Nullable
  private final String myJsx;
  @NotNull
  private final Collection<String> myTypeRoots;
  /**
   * Holds the "lib" entries after each one has been mapped through
   * TypeScriptConfigUtil.toLibraryName.
   */
  private final Collection<String> myLibs;
  @NotNull
  private final Collection<String> myTypes;

  /**
   * Returns null for anything that is not a JSON file, or whose virtual file or parent directory
   * is missing. Otherwise it returns either a defaults-only config or a parsed one.
   */
  @Nullable
  static TypeScriptConfigImpl getSimpleConfigImpl(@NotNull PsiFile rawFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    if (!(rawFile instanceof JsonFile)) {
      return null;
    }

    Project project = rawFile.getProject();
    JsonFile file = (JsonFile)rawFile;
    VirtualFile configVirtualFile = rawFile.getVirtualFile();

    VirtualFile configFile = file.getVirtualFile();
    if (configFile == null) {
      return null;
    }

    VirtualFile configDirectory = configFile.getParent();
    if (configDirectory == null) {
      return null;
    }

    // Tree loading is forced because the AST may not be loaded yet. Only a JsonObject child
    // counts, so an empty file or one whose top-level value is, for example, an array leads to the
    // defaults constructor.
    JsonObject jsonObject = AstLoadingFilter.forceAllowTreeLoading(file, () -> (JsonObject)PsiTreeUtil.getChildOfType(file, JsonObject.class));
    // Error elements are searched across the whole file, so a syntax error anywhere marks the
    // config as having errors even when the top-level object was still found.
    boolean hasErrors = PsiTreeUtil.hasErrorElements(file);
    return jsonObject == null ? new TypeScriptConfigImpl(project, configVirtualFile, configDirectory, hasErrors) :
           new TypeScriptConfigImpl(project, configVirtualFile, configDirectory, jsonObject, hasErrors);
  }

  @Nullable
  VirtualFile getExtendsParent() {
    return myExtendsPath;
  }

  /**
   * Resolves the "files" array into virtual files and returns an empty list when the property is
   * missing or is not an array. Only string entries are used. For each entry the provider builds
   * references, and only non-file references or the last FileReference of a path chain are
   * resolved. For "src/a.ts" that means the "src" segment is skipped and only "a.ts" is resolved.
   * Results that resolve to a file-system item go into a HashSet, so duplicate entries collapse
   * into one.
   */
  @NotNull
  private static Collection<VirtualFile> getFiles(@Nullable JsonProperty filesProperty) {
    if (filesProperty == null) {
      return ContainerUtil.emptyList();
    }
    JsonValue value = filesProperty.getValue();
    if (!(value instanceof JsonArray)) {
      return ContainerUtil.emptyList();
    }
    HashSet<VirtualFile> files = new HashSet<>();
    JsonArray arrayWithFiles = (JsonArray)value;
    PsiReferenceProvider provider = JSFileReferencesUtil.getSimpleReferencesPathProvider(TypeScriptUtil.TYPESCRIPT_EXTENSIONS);
    for (JsonValue jsonValue : arrayWithFiles.getValueList()) {
      if (jsonValue instanceof JsonStringLiteral) {
        for (PsiReference reference : provider.getReferencesByElement(jsonValue, new ProcessingContext())) {
          if (!(reference instanceof FileReference) || ((FileReference)reference).isLast()) {
            PsiElement resolve = reference.resolve();
            if (resolve instanceof PsiFileSystemItem) {
              files.add(((PsiFileSystemItem)resolve).getVirtualFile());
            }
          }
        }
      }
    }
    return files;
  }

  /**
   * Flattens compilerOptions into a name-to-text map and returns an empty mutable map for a
   * non-object value. A string value is stored unquoted, and any other value is stored as its raw
   * source text. So "strict": true stores "true" and "lib": ["es5"] stores the text ["es5"].
   * Properties without a value are skipped, and when a name appears twice the later one overwrites
   * the earlier.
   */
  @NotNull
  private static Map<String, String> getCompilerOptions(@Nullable JsonValue value) {
    HashMap<String, String> result = new HashMap<>();
    if (!(value instanceof JsonObject)) {
      return result;
    }
    JsonObject jsonObject = (JsonObject)value;
    for (JsonProperty property : jsonObject.getPropertyList()) {
      String optionName = property.getName();
      JsonValue optionValue = property.getValue();
      if (optionValue == null) {
        continue;
      }
      String optionText =
        optionValue instanceof JsonStringLiteral ? ((JsonStringLiteral)optionValue).getValue() : optionValue.getText();
      // The property name is unquoted so that lookups such as hasCompilerOption("jsxFactory")
      // match the plain option name.
      result.put(StringUtil.unquoteString(optionName), optionText);
    }
    return result;
  }

  /**
   * Used when the file has no top-level object: no options, no file or include lists, the default
   * exclude patterns and the default language target.
   */
  private TypeScriptConfigImpl(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull VirtualFile configDirectory, boolean hasErrors) {
    myConfigFile = configFile;
    myConfigDirectory = configDirectory;
    myOptions = new HashMap<>();
    myFilesList = NotNullLazyValue.createConstantValue(ContainerUtil.emptyList());
    myIncludedPatterns = ContainerUtil.emptyList();
    myExcludePatterns = DEFAULT_EXCLUDE_VALUES;
    myLanguageTarget = DEFAULT_LANGUAGE_TARGET;
    myRootDirs = ContainerUtil.emptyList();
    myPaths = ContainerUtil.emptyList();
    myBaseUrl = null;
    myProject = project;
    myHasErrors = hasErrors;
    myDirectoryBased = true;
    myInlineSourceMap = false;
    mySourceMap = false;
    myLibs = ContainerUtil.emptyList();
    myModuleResolution = null;
    myModule = null;
    myTypeRoots = ContainerUtil.emptyList();
    myTypes = ContainerUtil.emptyList();
    myExtendsPath = null;
    myHasFilesList = false;
    myHasIncludeList = false;
    myHasExcludeList = false;
    myAllowJs = false;
    myCheckJs = false;
    mySuppressExcessPropertyChecks = false;
    myHasExplicitCompileOnSave = false;

    myNoImplicitAny = false;
    myNoImplicitThis = false;
    myStrictNullChecks = false;
    myStrictBindCallApply = false;
    myStrict = false;
    myNoLib = false;
    myPreserveSymlinks = false;
    myKeyofStringsOnly = false;
    myExperimentalDecorators = false;
    myJsx = null;
  }

  public boolean hasExcludeList() {
    return myHasExcludeList;
  }

  /**
   * Parses the top-level object. Presence flags and option values are taken from the
   * "compilerOptions", "files", "include", "exclude", "compileOnSave" and "extends" properties.
   */
  private TypeScriptConfigImpl(@NotNull Project project,
                               @NotNull VirtualFile configFile,
                               @NotNull VirtualFile configDirectory,
                               @NotNull JsonObject jsonObject, boolean hasErrors) {
    JsonProperty compilerOptionsProperty = jsonObject.findProperty("compilerOptions");
    JsonValue compilerOptionsValue = compilerOptionsProperty == null ? null : compilerOptionsProperty.getValue();
    Map<String, String> options = getCompilerOptions(compilerOptionsValue);
    JsonProperty filesProperty = jsonObject.findProperty("files");
    JsonProperty includeProperty = jsonObject.findProperty("include");
    JsonProperty excludeProperty = jsonObject.findProperty("exclude");
    myHasExcludeList = excludeProperty != null;
    myHasIncludeList = includeProperty != null;
    myHasFilesList = filesProperty != null;
    myConfigFile = configFile;
    myConfigDirectory = configDirectory;

    myProject = project;
    myOptions = options;
    // The lambda captures the PSI property, so the "files" array is read only when getFileList is
    // first called.
    myFilesList = NotNullLazyValue.createValue(() -> getFiles(filesProperty));

    myDirectoryBased = filesProperty == null && includeProperty == null;
    String outDir = getStringOption(compilerOptionsValue, "outDir");
    // An explicit "exclude" replaces the defaults entirely, even when it is not an array; a
    // non-array value gives an empty list. Without "exclude", the defaults are used, with a string
    // outDir added. For example, "outDir": "dist" gives the default patterns plus "dist".
    myExcludePatterns = excludeProperty != null ? readValues(excludeProperty.getValue()) : unionDefaultExcludeWithOutDir(outDir);
    myIncludedPatterns = includeProperty != null ? readValues(includeProperty.getValue()) : ContainerUtil.emptyList();
    myRootDirs = getRootDirs(compilerOptionsValue);
    myPaths = getPaths(compilerOptionsValue);
    myBaseUrl = getBaseUrl(compilerOptionsValue);

    // A file named jsconfig.json (any letter case) defaults allowJs to true. An explicit allowJs
    // value still overrides this default.
    boolean allowJsDefault = myConfigFile.getName().equalsIgnoreCase("jsconfig.json");
    myAllowJs = getBooleanValue(compilerOptionsValue, "allowJs", allowJsDefault);
    myCheckJs = getBooleanValue(compilerOptionsValue, "checkJs", false);
    myStrictNullChecks = getBooleanValue(compilerOptionsValue, "strictNullChecks", false);
    myStrictBindCallApply = getBooleanValue(compilerOptionsValue, "strictBindCallApply", false);
    myStrict = getBooleanValue(compilerOptionsValue, "strict", false);
    mySuppressExcessPropertyChecks = getBooleanValue(compilerOptionsValue, "suppressExcessPropertyErrors", false);
    myNoImplicitAny = getBooleanValue(compilerOptionsValue, "noImplicitAny", false);
    myNoImplicitThis = getBooleanValue(compilerOptionsValue, "noImplicitThis", false);
    myNoLib = getBooleanValue(compilerOptionsValue, "noLib", false);
    myPreserveSymlinks = getBooleanValue(compilerOptionsValue, "preserveSymlinks", false);
    myKeyofStringsOnly = getBooleanValue(compilerOptionsValue, "keyofStringsOnly", false);
    myExperimentalDecorators = getBooleanValue(compilerOptionsValue, "experimentalDecorators", false);
    myJsx = getStringOption(compilerOptionsValue, "jsx");
    myTypeRoots = getTypeRoots(compilerOptionsValue);
    myTypes = getTypes(compilerOptionsValue);
    myLibs = ContainerUtil.map(getLibs(compilerOptionsValue), el -> TypeScriptConfigUtil.toLibraryName(el));
    myModuleResolution = getModuleResolution(compilerOptionsValue);
    myModule = getModule(compilerOptionsValue);
    myHasErrors = hasErrors;
    // Only the presence of "compileOnSave" is recorded. An explicit false still counts as
    // explicit.
    myHasExplicitCompileOnSave = jsonObject.findProperty("compileOnSave") != null;
    // The "extends" value must be a string literal, and it resolves to a parent config only when
    // the target is a JSON file.
    myExtendsPath = resolveExtendsLiteral(getStringOptionLiteral(jsonObject, "extends"));
    // Read from the text map with Boolean.parseBoolean, so only the text "true" in any letter case
    // gives true, and a missing option gives false.
    myInlineSourceMap = Boolean.parseBoolean(myOptions.get("inlineSourceMap"));
    mySourceMap = Boolean.parseBoolean(myOptions.get("sourceMap"));
    String optionValue = myOptions.get("target");
    // A missing or empty "target" falls back to the default target. Any other text goes through
    // parseTarget.
    myLanguageTarget = StringUtil.isEmpty(optionValue) ? DEFAULT_LANGUAGE_TARGET : parseTarget(optionValue);
    myPlugins.addAll(getPluginNames(compilerOptionsValue));
  }

  /**
   * Collects the string "name" of each element of compilerOptions.plugins. Elements that are not
   * objects or have no string name are dropped, so [{"name":"a"}, {"x":1}, "b"] gives ["a"]. A
   * missing or non-array "plugins" gives an empty list.
   */
  @NotNull
  private static List<String> getPluginNames(@Nullable JsonValue compilerOptions) {
    if (compilerOptions instanceof JsonObject) {
      JsonProperty pluginsProp = ((JsonObject)compilerOptions).findProperty("plugins");
      if (pluginsProp != null) {
        JsonArray pluginsArray = ObjectUtils.tryCast(pluginsProp.getValue(), JsonArray.class);
        if (pluginsArray != null) {
          return ContainerUtil.mapNotNull(pluginsArray.getValueList(), plugin -> getStringOption(plugin, "name"));
        }
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Builds an extends reference set on the literal and resolves only its last reference. An
   * unresolved path, or one that points to a directory or to a file that is not JSON, gives null.
   */
  @Nullable
  private static VirtualFile resolveExtendsLiteral(@Nullable JsonStringLiteral extendsLiteral) {
    if (extendsLiteral == null) {
      return null;
    }
    TypeScriptExtendsConfigReferenceSet set = new TypeScriptExtendsConfigReferenceSet(extendsLiteral);
    FileReference reference = set.getLastReference();
    PsiFileSystemItem result = reference != null ? reference.resolve() : null;
    return result instanceof JsonFile ? result.getVirtualFile() : null;
  }

  @NotNull
  private static Collection<String> unionDefaultExcludeWithOutDir(@Nullable String outDir) {
    if (outDir != null) {
      // Copies the default collection so that adding outDir does not change the shared defaults.
      List<String> result = new ArrayList<>(DEFAULT_EXCLUDE_VALUES);
      result.add(outDir);
      return result;
    }
    return DEFAULT_EXCLUDE_VALUES;
  }

  /**
   * Returns the default when the options value is not an object, including when compilerOptions is
   * absent.
   */
  private static boolean getBooleanValue(@Nullable JsonValue jsonObject, String name, boolean defaultValue) {
    if (!(jsonObject instanceof JsonObject)) {
      return defaultValue;
    }
    return getBooleanValue((JsonObject)jsonObject, name, defaultValue);
  }

  /**
   * A missing property or value gives the default. A present value is true only when its source
   * text is "true" in any letter case. So 1, "yes", or the quoted string literal "true" (whose
   * text includes the quotes) all give false rather than the default.
   */
  private static boolean getBooleanValue(@NotNull JsonObject jsonObject, String name, boolean defaultValue) {
    JsonProperty compileOnSave = jsonObject.findProperty(name);
    JsonValue compileOnSaveValue = compileOnSave == null ? null : compileOnSave.getValue();
    return compileOnSaveValue == null ? defaultValue : Boolean.valueOf(compileOnSaveValue.getText()).booleanValue();
  }

  /**
   * With no typeRoots configured, this holds at most one default types directory found from the
   * config file, or nothing. Otherwise each non-empty entry is resolved relative to the config
   * directory, and entries that do not resolve are dropped.
   */
  private final NotNullLazyValue<Collection<VirtualFile>> myTypeRootFiles = new NotNullLazyValue<Collection<VirtualFile>>() {
    @Override
    @NotNull
    protected Collection<VirtualFile> compute() {
      if (myTypeRoots.isEmpty()) {
        VirtualFile defaultTypesDirectory = TypeScriptConfigUtil.finDefaultTypesDirectory(getConfigFile());
        List list = ContainerUtil.createMaybeSingletonList(defaultTypesDirectory);
        assert list != null;
        return list;
      }

      ArrayList<VirtualFile> results = new ArrayList<>();
      for (String root : myTypeRoots) {
        if (StringUtil.isEmpty(root)) {
          continue;
        }
        VirtualFile path = JSPathMappingsUtil.getRelativeOrAbsoluteFilePath(root, getConfigDirectory());
        if (path != null) {
          results.add(path);
        }
      }
      assert results != null;
      return results;
    }
  };

  @Override
  @NotNull
  public Collection<VirtualFile> getRootDirsFiles() {
    // Derived from the resolved root-dir PSI directories, so it has the same entries as
    // getRootDirs.
    Collection value = myRootDirFiles.getValue();
    assert value != null;
    return value;
  }

  @Override
  @NotNull
  public Collection<String> getExcludePatterns() {
    Collection myExcludePatterns = this.myExcludePatterns;
    assert myExcludePatterns != null;
    return myExcludePatterns;
  }

  @Override
  @NotNull
  public Collection<String> getIncludePatterns() {
    Collection myIncludedPatterns = this.myIncludedPatterns;
    assert myIncludedPatterns != null;
    return myIncludedPatterns;
  }

  @Override
  @NotNull
  public Collection<VirtualFile> getFileList() {
    Collection value = myFilesList.getValue();
    assert value != null;
    return value;
  }

  @Override
  public boolean hasFilesList() {
    return myHasFilesList;
  }

  @Override
  public boolean hasIncludesList() {
    return myHasIncludeList;
  }

  @Override
  public boolean isFromFileList(@NotNull VirtualFile file) {
    // Delegates to the include checker that the base class provides, which decides membership in
    // the files list.
    TypeScriptConfigIncludeBase checker = getInclude();
    return checker.isFromFilesList(file);
  }

  @Override
  @Nullable
  public String getRawCompilerOption(@NotNull String name) {
    // Returns the option's stored text: unquoted for strings, raw source text for any other value.
    return myOptions.get(name);
  }

  @Override
  public boolean hasExplicitCompileOnSave() {
    return myHasExplicitCompileOnSave;
  }

  @Override
  @NotNull
  public Collection<VirtualFile> getDependencies() {
    // The config depends only on its own file. Any parent reached through "extends" is not listed
    // here.
    List list = ContainerUtil.createMaybeSingletonList(myConfigFile);
    assert list != null;
    return list;
  }

  @Override
  public boolean allowJs() {
    return myAllowJs;
  }

  @Override
  public boolean suppressExcessPropertyChecks() {
    return mySuppressExcessPropertyChecks;
  }

  @Override
  public boolean checkJs() {
    return myCheckJs;
  }

  @Override
  public boolean noImplicitAny() {
    return myNoImplicitAny;
  }

  @Override
  public boolean noImplicitThis() {
    // True when noImplicitThis is set to true, or when strict is true and noImplicitThis is not
    // written at all. With "strict": true and "noImplicitThis": false the option is present, so
    // the result is false. With "strict": true alone the result is true.
    return myNoImplicitThis || myStrict && !hasCompilerOption("noImplicitThis");
  }

  @Override
  public boolean strictNullChecks() {
    // Follows the same rule as noImplicitThis: strict turns it on only when strictNullChecks is
    // not written.
    return myStrictNullChecks || myStrict && !hasCompilerOption("strictNullChecks");
  }

  @Override
  public boolean strictBindCallApply() {
    // Follows the same rule as noImplicitThis: strict turns it on only when strictBindCallApply is
    // not written.
    return myStrictBindCallApply || myStrict && !hasCompilerOption("strictBindCallApply");
  }

  @Override
  public boolean noLib() {
    return myNoLib;
  }

  @Override
  public boolean preserveSymlinks() {
    return myPreserveSymlinks;
  }

  @Override
  @Nullable
  public String jsxFactory() {
    // Returns the stored text of jsxFactory, or null when the option is not written.
    return hasCompilerOption("jsxFactory") ? getRawCompilerOption("jsxFactory") : null;
  }

  @Override
  @NotNull
  public List<String> getPlugins() {
    List myPlugins = this.myPlugins;
    assert myPlugins != null;
    return myPlugins;
  }

  @Override
  public boolean isIncludedFile(@NotNull VirtualFile file, boolean checkExclude) {
    // Only a pattern-based include checker can answer. With any other checker the file is reported
    // as not included.
    TypeScriptConfigIncludeBase checker = getInclude();
    if (checker instanceof TypeScriptConfigPatternInclude) {
      return ((TypeScriptConfigPatternInclude)checker).isIncludedFile(file, checkExclude);
    }
    return false;
  }

  @Nullable
  private static String getBaseUrl(@Nullable JsonValue compilerOptions) {
    return getStringOption(compilerOptions, "baseUrl");
  }

  private static String getModuleResolution(@Nullable JsonValue compilerOptions) {
    return getStringOption(compilerOptions, "moduleResolution");
  }

  private static String getModule(@Nullable JsonValue compilerOptions) {
    return getStringOption(compilerOptions, "module");
  }

  /**
   * Returns null when the options are not an object, the property is missing, or the value is not
   * a string. So "outDir": 5 gives null.
   */
  @Nullable
  private static String getStringOption(@Nullable JsonElement options, String name) {
    JsonStringLiteral literal = getStringOptionLiteral(options, name);
    return literal != null ? literal.getValue() : null;
  }

  @Nullable
  private static JsonStringLiteral getStringOptionLiteral(@Nullable JsonElement options, String name) {
    if (!(options instanceof JsonObject)) {
      return null;
    }
    JsonObject jsonObject = (JsonObject)options;
    JsonProperty property = jsonObject.findProperty(name);
    if (property == null) {
      return null;
    }
    // tryCast returns null for non-string values, which getStringOption then passes on as null.
    return ObjectUtils.tryCast(property.getValue(), JsonStringLiteral.class);
  }

  @NotNull
  private static Collection<String> getRootDirs(@Nullable JsonValue compilerOptions) {
    return getPropertyList(compilerOptions, "rootDirs");
  }

  @NotNull
  private static Collection<String> getTypes(@Nullable JsonValue compilerOptions) {
    return getPropertyList(compilerOptions, "types");
  }

  @NotNull
  private static Collection<String> getLibs(@Nullable JsonValue compilerOptions) {
    return getPropertyList(compilerOptions, "lib");
  }

  @NotNull
  private static Collection<String> getTypeRoots(@Nullable JsonValue compilerOptions) {
    return getPropertyList(compilerOptions, "typeRoots");
  }

  /**
   * Reads a string-array option from compilerOptions. A missing options object, missing property
   * or non-array value gives an empty list.
   */
  @NotNull
  private static Collection<String> getPropertyList(@Nullable JsonValue compilerOptions, String name) {
    if (!(compilerOptions instanceof JsonObject)) {
      return ContainerUtil.emptyList();
    }
    JsonObject jsonObject = (JsonObject)compilerOptions;
    JsonProperty property = jsonObject.findProperty(name);
    if (property == null) {
      return ContainerUtil.emptyList();
    }
    JsonValue value = property.getValue();
    return readValues(value);
  }

  @NotNull
  private static Collection<String> readValues(JsonValue value) {
    if (!(value instanceof JsonArray)) {
      return ContainerUtil.emptyList();
    }
    JsonArray jsonArray = (JsonArray)value;
    Collection<String> resultList = new ArrayList<>();
    for (JsonValue jsonValue : jsonArray.getValueList()) {
      if (jsonValue instanceof JsonStringLiteral) {
        resultList.add(((JsonStringLiteral)jsonValue).getValue());
      }
    }

    return resultList;
  }

  /**
   * Turns each entry of compilerOptions.paths into a substitution, in file order. A string value
   * gives one mapping and an array gives its string elements. Any other value gives an empty
   * mapping list, but the entry is still recorded.
   */
  private static Collection<JSModulePathSubstitution> getPaths(@Nullable JsonValue compilerOptions) {
    if (!(compilerOptions instanceof JsonObject)) {
      return ContainerUtil.emptyList();
    }

    JsonObject jsonObject = (JsonObject)compilerOptions;
    JsonProperty property = jsonObject.findProperty("paths");
    if (property == null) {
      return ContainerUtil.emptyList();
    }
    JsonValue propertyValue = property.getValue();
    if (!(propertyValue instanceof JsonObject)) {
      return ContainerUtil.emptyList();
    }
    JsonObject paths = (JsonObject)propertyValue;
    Collection<JSModulePathSubstitution> result = new ArrayList<>();
    for (JsonProperty jsonProperty : paths.getPropertyList()) {
      String name = jsonProperty.getName();
      JsonValue value = jsonProperty.getValue();
      Collection<String> substitutions = new ArrayList<>();
      if (value instanceof JsonStringLiteral) {
        substitutions.add(((JsonStringLiteral)value).getValue());
      }
      else if (value instanceof JsonArray) {
        for (JsonValue jsonValue : ((JsonArray)value).getValueList()) {
          if (jsonValue instanceof JsonStringLiteral) {
            substitutions.add(((JsonStringLiteral)jsonValue).getValue());
          }
        }
      }
      SmartPointerManager smartPointerManager = SmartPointerManager.getInstance(compilerOptions.getProject());
      // A smart pointer is used so that getElement can still find the property after the PSI
      // around it changes.
      SmartPsiElementPointer pointer = smartPointerManager.createSmartPsiElementPointer(jsonProperty);
      result.add(new TypeScriptConfigPathSubstitution(substitutions, name, pointer));
    }
    return result;
  }

  @Override
  public boolean isDirectoryBased() {
    return myDirectoryBased;
  }

  @Override
  @NotNull
  public VirtualFile getConfigFile() {
    VirtualFile myConfigFile = this.myConfigFile;
    assert myConfigFile != null;
    return myConfigFile;
  }

  @Override
  @NotNull
  public VirtualFile getConfigDirectory() {
    VirtualFile myConfigDirectory = this.myConfigDirectory;
    assert myConfigDirectory != null;
    return myConfigDirectory;
  }

  @Override
  public boolean hasErrors() {
    return myHasErrors;
  }

  /**
   * Holds one "paths" entry: its pattern name, its mapping strings, and a pointer back to its JSON
   * property.
   */
  private static class TypeScriptConfigPathSubstitution implements JSModulePathSubstitution {

    @NotNull
    private final Collection<String> mySubstitutions;
    private final String myName;
    private final SmartPsiElementPointer myPointer;

    TypeScriptConfigPathSubstitution(@NotNull Collection<String> substitutions, @NotNull String name, @NotNull SmartPsiElementPointer pointer) {
      mySubstitutions = substitutions;
      myName = name;
      myPointer = pointer;
    }

    @Override
    @NotNull
    public Collection<String> getMappings() {
      Collection mySubstitutions = this.mySubstitutions;
      assert mySubstitutions != null;
      return mySubstitutions;
    }

    @Override
    @NotNull
    public String getPattern() {
      String myName = this.myName;
      assert myName != null;
      return myName;
    }

    @Override
    public boolean canStartWith() {
      // Always false for these entries.
      return false;
    }

    @Override
    public PsiElement getElement() {
      return myPointer.getElement();
    }

    /**
     * Equality and hashCode use only the mappings and the pattern. Two entries from different
     * properties with the same name and mappings are equal.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TypeScriptConfigPathSubstitution that = (TypeScriptConfigPathSubstitution)o;

      if (!mySubstitutions.equals(that.mySubstitutions)) return false;
      if (!myName.equals(that.myName)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = mySubstitutions.hashCode();
      result = 31 * result + myName.hashCode();
      return result;
    }
  }

  @Override
  @NotNull
  public Collection<JSModulePathSubstitution> getPaths() {
    Collection myPaths = this.myPaths;
    assert myPaths != null;
    return myPaths;
  }

  @Override
  @NotNull
  public Collection<PsiFileSystemItem> getRootDirs() {
    Collection value = myRootDirPsiElements.getValue();
    assert value != null;
    return value;
  }

  /**
   * Resolves the baseUrl string against the config directory on first use, and gives null when
   * baseUrl is missing or not a string.
   */
  private final NullableLazyValue<VirtualFile> myBaseUrlFile = new NullableLazyValue<VirtualFile>() {
    @Override
    protected VirtualFile compute() {
      if (myBaseUrl == null) {
        return null;
      }
      return JSPathMappingsUtil.getRelativeOrAbsoluteFilePath(myBaseUrl, getConfigDirectory());
    }
  };
  /**
   * Resolves each rootDirs entry relative to the config directory into a PSI directory. Entries
   * that do not resolve, or that are not directories, are dropped.
   */
  private final NotNullLazyValue<Collection<PsiFileSystemItem>> myRootDirPsiElements = new NotNullLazyValue<Collection<PsiFileSystemItem>>() {
    @Override
    @NotNull
    protected Collection<PsiFileSystemItem> compute() {
      if (myRootDirs.isEmpty()) {
        List list = ContainerUtil.emptyList();
        assert list != null;
        return list;
      }
      List list = ContainerUtil.mapNotNull(myRootDirs, filePath -> {
        VirtualFile path = JSPathMappingsUtil.getRelativeOrAbsoluteFilePath(filePath, getConfigDirectory());
        return path != null ? PsiManager.getInstance(myProject).findDirectory(path) : null;
      });
      assert list != null;
      return list;
    }
  };
  /**
   * Built from myRootDirPsiElements, so both views share a single resolution of rootDirs.
   */
  private final NotNullLazyValue<Collection<VirtualFile>> myRootDirFiles = new NotNullLazyValue<Collection<VirtualFile>>() {
    @Override
    @NotNull
    protected Collection<VirtualFile> compute() {
      Collection<PsiFileSystemItem> dirs = myRootDirPsiElements.getValue();
      List list = ContainerUtil.map(dirs, dir -> dir.getVirtualFile());
      assert list != null;
      return list;
    }
  };

  @Override
  @NotNull
  public LanguageTarget getLanguageTarget() {
    LanguageTarget myLanguageTarget = this.myLanguageTarget;
    assert myLanguageTarget != null;
    return myLanguageTarget;
  }

  @Override
  @NotNull
  public Collection<String> getLibNames() {
    Collection myLibs = this.myLibs;
    assert myLibs != null;
    return myLibs;
  }

  @Override
  @Nullable
  public VirtualFile getBaseUrl() {
    return myBaseUrlFile.getValue();
  }

  @Override
  @Nullable
  public String getOutDirectory() {
    // Uses the stored text of outDir. When the option is absent the result is null and no
    // directory is computed.
    VirtualFile baseDirectory = getConfigDirectory();
    String directoryPath = getRawCompilerOption("outDir");
    return directoryPath != null ? TypeScriptConfigUtil.getOutDirectory(baseDirectory, directoryPath) : null;
  }

  @Override
  public String toString() {
    return "TypeScriptConfigImpl{" +
           "myConfigFile=" + myConfigFile +
           ", myOptions=" + myOptions +
           ", myConfigDirectory=" + myConfigDirectory +
           ", myFilesList=" + myFilesList +
           '}';
  }

  /**
   * Trims and lowercases the value first, so " ES5 " gives ES5. "es6" and "es2015" both map to
   * ES6. Any other value starting with "es", such as "es2017", becomes a new target named
   * "es2017.full". Anything else gives the default target.
   */
  public static LanguageTarget parseTarget(String value) {
    String lowerCaseValue = StringUtil.toLowerCase(value.trim());
    switch (lowerCaseValue) {
      case "es3":
        return LanguageTarget.ES3;
      case "es5":
        return LanguageTarget.ES5;
      case "es6":
      case "es2015":
        return LanguageTarget.ES6;
      case "esnext":
        return LanguageTarget.NEXT;
      default:
        if (lowerCaseValue.startsWith("es")) {
          return new LanguageTarget(lowerCaseValue + ".full", 3);
        }
        return DEFAULT_LANGUAGE_TARGET;
    }
  }

  @Override
  public boolean isInlineSourceMap() {
    return myInlineSourceMap;
  }

  @Override
  public boolean isSourceMap() {
    return mySourceMap;
  }

  @Override
  @NotNull
  public Collection<VirtualFile> getTypeRoots() {
    Collection value = myTypeRootFiles.getValue();
    assert value != null;
    return value;
  }

  @Override
  @NotNull
  public ModuleResolution getResolution() {
    // Matching is exact and case-sensitive, so "Node" gives UNKNOWN, as do an empty value and any
    // unrecognised value.
    if (StringUtil.isEmpty(myModuleResolution)) {
      ModuleResolution resolution = ModuleResolution.UNKNOWN;
      assert resolution != null;
      return resolution;
    }
    if ("node".equals(myModuleResolution)) {
      ModuleResolution resolution = ModuleResolution.NODE;
      assert resolution != null;
      return resolution;
    }
    if ("classic".equals(myModuleResolution)) {
      ModuleResolution resolution = ModuleResolution.CLASSIC;
      assert resolution != null;
      return resolution;
    }
    ModuleResolution resolution = ModuleResolution.UNKNOWN;
    assert resolution != null;
    return resolution;
  }

  @Override
  @NotNull
  public ModuleTarget getModule() {
    // A missing or non-string "module" option gives COMMON_JS. A value equal to "commonjs" in any
    // letter case also gives COMMON_JS, and every other string gives OTHER.
    if (myModule == null) {
      ModuleTarget target = ModuleTarget.COMMON_JS;
      assert target != null;
      return target;
    }
    ModuleTarget target = StringUtil.equalsIgnoreCase("commonjs", myModule) ? ModuleTarget.COMMON_JS : ModuleTarget.OTHER;
    assert target != null;
    return target;
  }

  @Override
  @NotNull
  public Collection<String> getTypes() {
    Collection myTypes = this.myTypes;
    assert myTypes != null;
    return myTypes;
  }

  @Override
  public boolean hasCompilerOption(@NotNull String name) {
    // Checks only whether the option is present in the text map, whatever its value, so "strict":
    // false still counts.
    return myOptions.containsKey(name);
  }

  @Override
  @Nullable
  public final VirtualFile getRootDirFile() {
    // The result is resolved once by myRootDirValue and then reused.
    return myRootDirValue.getValue();
  }

  @Nullable
  private String getRootDir() {
    return getRawCompilerOption("rootDir");
  }

  @Override
  public boolean keyofStringsOnly() {
    return myKeyofStringsOnly;
  }

  @Override
  public boolean experimentalDecorators() {
    return myExperimentalDecorators;
  }

  @Override
  @Nullable
  public String jsx() {
    return myJsx;
  }

  @Override
  protected boolean declaredAllowSyntheticDefaultImports() {
    // Boolean.valueOf on the stored text gives true only for "true" in any letter case. A missing
    // option gives null text and so false.
    return Boolean.valueOf(getRawCompilerOption("allowSyntheticDefaultImports"));
  }

  @Override
  public boolean esModuleInterop() {
    // Uses the same parsing as allowSyntheticDefaultImports, so a missing esModuleInterop option
    // gives false.
    return Boolean.valueOf(getRawCompilerOption("esModuleInterop"));
  }

  @Override
  @NotNull
  protected Project getProject() {
    Project myProject = this.myProject;
    assert myProject != null;
    return myProject;
  }
}
