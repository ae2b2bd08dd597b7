/*
 * Keeps the project's TypeScript compiler and language-service options in a CompilerSettings bean
 * that the platform saves to typescript-compiler.xml, calling getState to save and loadState to
 * swap in the stored bean. Every instance getter and setter works on whichever bean myState holds
 * at that moment. Setters for paths and parameters turn blank text into null, so those getters
 * return null rather than an empty string. Static helpers normalize service directory paths, test
 * file types, read an application-wide indexing flag, and collect candidate output directories
 * from tsconfig files and the configured out directory.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered per project and fetched through getSettings; the startup activity reads the compile
 * flags from this object on every event.
 */
@State(name = "TypeScriptCompiler", storages = @Storage("typescript-compiler.xml"))
public class TypeScriptCompilerSettings implements PersistentStateComponent<TypeScriptCompilerSettings.CompilerSettings> {
  /**
   * hasConfigParameter in the startup activity compares whole parsed tokens against these
   * spellings: "-p tsconfig.json" parses to "-p" and "tsconfig.json", and "-p" matches.
   */
  public static final String[] CONFIG_PARAMS = {"-p", "--p", "--project", "-project"};
  /**
   * Appended to a directory by getOSDependTypeScriptServicesFilePathByDirectory to get the service
   * script path.
   */
  public static final String SERVICE_FILE_NAME = "typescriptServices.js";
  /** The files of a TypeScript lib directory that the language service can run from. */
  public static final String[] TYPESCRIPT_SERVICE_FILES = {SERVICE_FILE_NAME, "tsserver.js"};
  /**
   * Initial scopeName for new state, and the fallback getScopeName returns when a loaded bean
   * holds null.
   */
  public static final String DEFAULT_SCOPE = "Project Files";
  /**
   * Key in the application-wide PropertiesComponent, not the per-project state;
   * excludeGeneratedFilesFromJSIndex treats a missing key as true.
   */
  public static final String TYPESCRIPT_COMPILER_EXCLUDE_GENERATED_FROM_INDEX = "typescript.compiler.exclude.generated.from.index";

  /**
   * Where the compiler comes from; getTitle gives its display label.
   */
  public enum TypeScriptCompilerVersionType {
    EMBEDDED {
      @Override
      public String getTitle(TypeScriptCompilerSettings settings) {
        return String.format("%s (bundled)", JSBundle.message("typescript.compiler.embedded.version"));
      }
    },
    SERVICE_DIRECTORY {
      @Override
      public String getTitle(TypeScriptCompilerSettings settings) {
        return "custom";
      }
    },
    GITHUB {
      @Override
      public String getTitle(TypeScriptCompilerSettings settings) {
        // The only constant with a null title, so callers that show titles must handle null.
        return null;
      }
    },
    EMBEDDED_OR_DETECTED {
      @Override
      public String getTitle(TypeScriptCompilerSettings settings) {
        // Shares the bundled label rather than having its own.
        return EMBEDDED.getTitle(settings);
      }
    };

    public abstract String getTitle(TypeScriptCompilerSettings settings);
  }

  /** Read by the Kotlin settings state as {@code Companion.defaultMemoryLimit}: the service's memory limit in MB. */
  public static final class Companion {
    /**
     * Read once, when Companion is first initialized; later registry changes do not reach this
     * field.
     */
    public static final int defaultMemoryLimit = Registry.intValue("typescript.service.node.defaultMemoryLimit");
  }

  /**
   * Resolved through the project's service container, so each project has its own settings and
   * state.
   */
  public static TypeScriptCompilerSettings getSettings(Project context) {
    return ServiceManager.getService(context, TypeScriptCompilerSettings.class);
  }

  /**
   * Public mutable fields are what the XML serializer reads and writes; the initializers are the
   * defaults a project starts with.
   */
  static class CompilerSettings {
    public boolean isCompilerEnabled = false;
    public String typeScriptServiceDirectory = null;
    public String typeScriptCompilerParams = null;
    public String nodeInterpreterTextField = null;
    public String scopeName = DEFAULT_SCOPE;
    public boolean generateSourceMap = true;
    public boolean trackFileSystemChanges = true;
    public boolean hasOutDirectory = false;
    public String outDirectory = "$FileDir$";
    public String mainFilePath = null;
    public boolean useMainFile = false;
    public boolean useConfig = false;
    public TypeScriptCompilerVersionType versionType = TypeScriptCompilerVersionType.EMBEDDED;
    public boolean useService = true;
    public boolean useServiceCompletion = true;
    public boolean useServiceParameterInfo = true;
    public boolean useServiceQuickNavigate = true;
    public boolean showAllProjectErrors = false;
    /**
     * This flag and the next together encode three choices (on, off, unset), which
     * getUseServicePoweredTypesManualOverride decodes.
     */
    public boolean useServicePoweredTypesEnabledManually = false;
    public boolean useServicePoweredTypesDisabledManually = false;
    public boolean useSingleInferredProject = false;
  }

  /**
   * Starts at defaults and is replaced whole by loadState, so code must not hold on to an older
   * bean.
   */
  private CompilerSettings myState = new CompilerSettings();

  @Override
  @Nullable
  public CompilerSettings getState() {
    // Returns the live bean, not a copy; the platform serializes this object.
    return myState;
  }

  @Override
  public void loadState(CompilerSettings state) {
    // The loaded bean becomes the live state, and later setters write straight into it.
    myState = state;
  }

  /** The service-powered type engine as turned on (true) or off (false) by hand; null when never chosen by hand. */
  @Nullable
  public Boolean getUseServicePoweredTypesManualOverride() {
    // If both flags are true, enabled wins and TRUE is returned; if both are false, the result is
    // null.
    return myState.useServicePoweredTypesEnabledManually ? Boolean.TRUE : myState.useServicePoweredTypesDisabledManually ? Boolean.FALSE : null;
  }

  public boolean isCompilerEnabled() {
    return myState.isCompilerEnabled;
  }

  /** Whether the TypeScript language service runs for the project's files. */
  public boolean isUseService() {
    return myState.useService;
  }

  public boolean isUseServiceCompletion() {
    return myState.useServiceCompletion;
  }

  public boolean isUseServiceParameterInfo() {
    return myState.useServiceParameterInfo;
  }

  public boolean isUseServiceQuickNavigate() {
    return myState.useServiceQuickNavigate;
  }

  /** Whether the service's error panel lists the errors of the whole project, not only of the current file. */
  public boolean isShowAllProjectErrors() {
    return myState.showAllProjectErrors;
  }

  public void setShowAllProjectErrors(boolean showAllProjectErrors) {
    myState.showAllProjectErrors = showAllProjectErrors;
  }

  /** Same as isUseService(), under the name the service's callers use. */
  public boolean useService() {
    return isUseService();
  }

  /** The compiler compiles on changes: it is enabled and tracks the file system. */
  public boolean isCompilerEnabledAndNeedTrackChanges() {
    return isDoCompilerAnnotation();
  }

  public String getTypeScriptCompilerParams() {
    return myState.typeScriptCompilerParams;
  }

  public void setTypeScriptCompilerParams(@Nullable String typeScriptCompilerParams) {
    // With the second argument true, whitespace-only text counts as empty: "  " is stored as null.
    myState.typeScriptCompilerParams = StringUtil.nullize(typeScriptCompilerParams, true);
  }

  public void setImmediateCompileEnabled(boolean value) {
    // Writes the same flag that isCompilerEnabled reads and that gates both listeners in the
    // startup activity.
    myState.isCompilerEnabled = value;
  }

  public void setTypeScriptServiceDirectory(@Nullable String path) {
    myState.typeScriptServiceDirectory = StringUtil.nullize(path, true);
  }

  @Nullable
  public String getTypeScriptServiceDirectory() {
    return myState.typeScriptServiceDirectory;
  }

  public TypeScriptCompilerVersionType getVersionType() {
    return myState.versionType;
  }

  public void setVersionType(TypeScriptCompilerVersionType type) {
    myState.versionType = type;
  }

  @Nullable
  public String getNodeInterpreter() {
    return myState.nodeInterpreterTextField;
  }

  public void setNodeInterpreter(String nodeInterpreterTextField) {
    myState.nodeInterpreterTextField = StringUtil.nullize(nodeInterpreterTextField, true);
  }

  @NotNull
  public String getScopeName() {
    String scopeName = myState.scopeName;
    // A loaded bean may carry null here even though new beans start at DEFAULT_SCOPE.
    return scopeName == null ? DEFAULT_SCOPE : scopeName;
  }

  public void setScopeName(@NotNull String scopeName) {
    myState.scopeName = scopeName;
  }

  public boolean isGenerateSourceMap() {
    return myState.generateSourceMap;
  }

  public void setGenerateSourceMap(boolean generateSourceMap) {
    myState.generateSourceMap = generateSourceMap;
  }

  @NotNull
  public String getTypeScriptServiceDirectoryOrDefault() {
    // With no custom directory set, falls back to the "external" folder under the bundled compiler
    // folder, as an absolute path.
    return myState.typeScriptServiceDirectory != null ? myState.typeScriptServiceDirectory :
           new File(TypeScriptUtil.getTypeScriptCompilerFolderFile().getAbsolutePath(), "external").getAbsolutePath();
  }

  public static boolean excludeGeneratedFilesFromJSIndex() {
    // Application-wide rather than per-project; defaults to true.
    return PropertiesComponent.getInstance().getBoolean(TYPESCRIPT_COMPILER_EXCLUDE_GENERATED_FROM_INDEX, true);
  }

  public boolean isTrackFileSystemChanges() {
    return myState.trackFileSystemChanges;
  }

  public boolean isDoCompilerAnnotation() {
    // Both flags must be on; the startup activity's listeners apply the same pair of checks.
    return isCompilerEnabled() && isTrackFileSystemChanges();
  }

  public void setTrackFileSystemChanges(boolean trackFileSystemChanges) {
    myState.trackFileSystemChanges = trackFileSystemChanges;
  }

  /** Whether the service keeps one inferred project for all files outside a config. */
  public boolean isUseSingleInferredProject() {
    return myState.useSingleInferredProject;
  }

  /** The directory path without a trailing slash, in the platform's separators. */
  public static String getOSDependTypeScriptServicesPathByDirectory(String path) {
    return FileUtil.toSystemDependentName(StringUtil.trimEnd(FileUtil.normalize(path), "/"));
  }

  public static String getOSDependTypeScriptServicesFilePathByDirectory(String path) {
    // Trimming first avoids a doubled slash: "/opt/ts/lib/" becomes
    // "/opt/ts/lib/typescriptServices.js" before separators are converted.
    path = StringUtil.trimEnd(FileUtil.normalize(path), "/");
    return FileUtil.toSystemDependentName(path + '/' + SERVICE_FILE_NAME);
  }

  public boolean isHasOutDirectory() {
    return myState.hasOutDirectory;
  }

  public void setHasOutDirectory(boolean pHasOutPath) {
    myState.hasOutDirectory = pHasOutPath;
  }

  public String getOutDirectory() {
    return myState.outDirectory;
  }

  public void setOutDirectory(String outDirectory) {
    // A blank value becomes null and replaces the "$FileDir$" default, so getOutDirectory can then
    // return null.
    myState.outDirectory = StringUtil.nullize(outDirectory, true);
  }

  public String getMainFilePath() {
    return myState.mainFilePath;
  }

  public void setMainFilePath(String mainFilePath) {
    myState.mainFilePath = StringUtil.nullize(mainFilePath, true);
  }

  public boolean isUseMainFile() {
    return myState.useMainFile;
  }

  public void setUseMainFile(boolean useMainFile) {
    myState.useMainFile = useMainFile;
  }

  public static boolean acceptFileType(FileType fileType) {
    // True only for types in TypeScriptUtil's set of TypeScript file types.
    return TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(fileType);
  }

  public void setUseConfigForCompiler(boolean value) {
    myState.useConfig = value;
  }

  public boolean isUseConfigForCompiler() {
    return myState.useConfig;
  }

  public static Collection<String> getPossibleOutputDirectories(Project project) {
    // Directories from tsconfig files come first and the settings' out directory last; duplicates
    // are kept.
    Collection<String> files = ContainerUtil.newArrayList();
    for (TypeScriptConfig config : TypeScriptConfigService.Provider.getConfigFiles(project)) {
      String directory = config.getOutDirectory();
      if (directory != null) {
        files.add(directory);
      }
    }
    TypeScriptCompilerSettings settings = getSettings(project);
    String directory = settings.getOutDirectory();
    // directories with macros like $FileDir$ cannot be resolved here
    if (!StringUtil.isEmpty(directory) && !StringUtil.contains(directory, "$")) {
      // The configured directory is resolved against the project base directory, and a null result
      // is skipped.
      VirtualFile baseDir = project.getBaseDir();
      String outDirectory = TypeScriptConfigUtil.getOutDirectory(baseDir, directory);
      if (outDirectory != null) {
        files.add(outDirectory);
      }
    }
    return files;
  }
}
