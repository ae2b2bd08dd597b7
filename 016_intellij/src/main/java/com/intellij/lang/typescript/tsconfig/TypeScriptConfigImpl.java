/*
 * Builds a read-only view of a tsconfig-style JSON file and answers questions about it from what
 * was read once, at construction. getConfig walks the JSON tree. Each string in the "files" and
 * "exclude" arrays is turned into a file through the references the string literal carries. Every
 * "compilerOptions" entry is kept as its raw JSON text, keyed by the unquoted option name. The
 * constructor parses the target from that map, and each option getter later unquotes or compares
 * that raw text as it needs. Inclusion checks combine the two file sets, falling back to the
 * config directory when "files" gave nothing.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.config.JSFileImports;
import com.intellij.lang.javascript.config.JSFileImportsImpl;
import com.intellij.lang.javascript.config.JSFileImportsResolver;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TypeScriptConfigImpl implements TypeScriptConfig {

  @NotNull
  private final VirtualFile myConfigFile;

  @NotNull
  private final Map<String, String> myOptions;

  @NotNull
  private final VirtualFile myDirectory;

  @NotNull
  private final Collection<VirtualFile> myIncludedFiles;

  @NotNull
  private final Collection<VirtualFile> myExcludeFiles;

  @NotNull
  private final Target myTarget;

  @NotNull
  private final Project myProject;

  /**
   * Returns null for a non-JSON file, for a file with no virtual file, or for one with no parent
   * directory. A JSON file without a top-level object still yields a config, with no options and
   * no files, so every file below its directory counts as included.
   */
  @Nullable
  public static TypeScriptConfig getConfig(@NotNull PsiFile rawFile) {
    // The PSI tree and the references resolved in getFiles are read below, so the caller must
    // already hold read access.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (!(rawFile instanceof JsonFile)) return null;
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
    
    JsonObject jsonObject = PsiTreeUtil.getChildOfType(file, JsonObject.class);
    if (jsonObject == null) {
      return new TypeScriptConfigImpl(rawFile.getProject(), configVirtualFile, ContainerUtil.<String, String>newHashMap(), configDirectory, ContainerUtil
                                        .<VirtualFile>emptyList(), ContainerUtil.<VirtualFile>emptyList());
    }

    JsonProperty filesProperty = jsonObject.findProperty(FILES_PROPERTY);
    JsonProperty excludeProperty = jsonObject.findProperty(EXCLUDES_PROPERTY);
    JsonProperty compilerOptionsProperty = jsonObject.findProperty(COMPILER_OPTIONS_PROPERTY);
    
    // The options and both file sets are read once here, so later edits to the JSON only show in a
    // config built again.
    Map<String, String> options = getCompilerOptions(compilerOptionsProperty);
    Collection<VirtualFile> files = getFiles(filesProperty);
    Collection<VirtualFile> excludesFiles = getFiles(excludeProperty);
    
    return new TypeScriptConfigImpl(rawFile.getProject(), configVirtualFile, options, configDirectory, files, excludesFiles);
  }
  
  /**
   * Serves both arrays: the property's own name decides whether a directory counts as an entry.
   * Returns an empty list when the property is missing or its value is not an array. Otherwise it
   * returns a hash set, so a path listed twice, or two paths that resolve to one file, are kept
   * once.
   */
  @NotNull
  private static Collection<VirtualFile> getFiles(@Nullable JsonProperty filesProperty) {
    if (filesProperty == null) return ContainerUtil.emptyList();
    JsonValue value = filesProperty.getValue();
    Collection<VirtualFile> files;
    if (value == null || !(value instanceof JsonArray)) {
      files = ContainerUtil.emptyList();
    }
    else {
      files = ContainerUtil.newHashSet();
      JsonArray arrayWithFiles = (JsonArray)value;
      for (JsonValue jsonValue : arrayWithFiles.getValueList()) {
        // Reference sets give one reference per path segment. Leading segments resolve to
        // directories and are skipped, so only the final segment that resolves to a file is kept;
        // for the exclude list a final segment that resolves to a directory is kept as well.
        // Entries that do not resolve are dropped.
        if (!(jsonValue instanceof JsonStringLiteral)) continue;
        PsiReference[] references = jsonValue.getReferences();
        for (PsiReference reference : references) {
          PsiElement resolve = reference.resolve();
          if (resolve instanceof PsiFile) {
            files.add(((PsiFile)resolve).getVirtualFile());
          }
          else if (resolve instanceof PsiFileSystemItem && reference == references[references.length - 1] &&
                   EXCLUDES_PROPERTY.equals(filesProperty.getName())) {
            files.add(((PsiFileSystemItem)resolve).getVirtualFile());
          }
        }
      }
    }
    return files;
  }
  
  /**
   * Keys are unquoted, but values keep their raw JSON text. A string option such as target stays
   * "\"es6\"" with its quotes, a boolean is "true", and a nested value keeps its whole text.
   * Entries with no value are skipped, and a name given twice keeps the later value. The map is
   * empty when compilerOptions is missing or is not an object.
   */
  @NotNull
  private static Map<String, String> getCompilerOptions(@Nullable JsonProperty compilerOptionsProperty) {
    Map<String, String> result = ContainerUtil.newHashMap();
    if (compilerOptionsProperty == null || compilerOptionsProperty.getValue() == null) return result;
    JsonValue value = compilerOptionsProperty.getValue();
    if (!(value instanceof JsonObject)) return result;
    JsonObject jsonObject = (JsonObject)value;
    for (JsonProperty property : jsonObject.getPropertyList()) {
      String optionName = property.getName();
      JsonValue optionValue = property.getValue();
      if (optionValue == null) continue;
      result.put(StringUtil.unquoteString(optionName), optionValue.getText());
    }
    return result;
  }

  private TypeScriptConfigImpl(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull Map<String, String> options, @NotNull VirtualFile configDir,
                               @NotNull Collection<VirtualFile> acceptedFiles, @NotNull Collection<VirtualFile> excludeFiles) {
    myProject = project;
    myConfigFile = configFile;
    myOptions = options;
    myDirectory = configDir;
    myIncludedFiles = acceptedFiles;
    myExcludeFiles = excludeFiles;
    // The raw text still has its quotes; parseTarget strips them, and a missing or empty value
    // falls back to ES5.
    String optionValue = myOptions.get(TARGET_OPTION);
    myTarget = StringUtil.isEmpty(optionValue) ? DEFAULT_TARGET : parseTarget(optionValue);
  }

  /**
   * A file is included when it matches the files set, or lies anywhere below the config directory
   * if that set is empty, and matches no exclude entry. Exclusion passes no default directory, so
   * an empty exclude set excludes nothing.
   */
  @Override
  public boolean isIncludeFile(@NotNull VirtualFile file) {
    return containsFile(file, myIncludedFiles, myDirectory) && !containsFile(file, myExcludeFiles, null);
  }

  /**
   * A directory entry matches only files strictly below it (isAncestor with strict true), not the
   * directory itself. A file entry matches only by equality. With an empty collection the answer
   * comes from defaultDirectory alone, and null means no match.
   */
  private static boolean containsFile(@NotNull VirtualFile file, Collection<VirtualFile> files, VirtualFile defaultDirectory) {
    if (files.size() > 0) {
      for (VirtualFile includedFile : files) {
        if (includedFile.isDirectory() && VfsUtilCore.isAncestor(includedFile, file, true) ||
            !includedFile.isDirectory() && includedFile.equals(file)) {
          return true;
        }
      }
    }
    else {
      return defaultDirectory != null && VfsUtilCore.isAncestor(defaultDirectory, file, true);
    }
    return false;
  }

  /**
   * True when "files" is absent, and also when every entry it lists failed to resolve to a file.
   */
  @Override
  public boolean isDirectoryBased() {
    return myIncludedFiles.isEmpty();
  }

  @Override
  @NotNull
  public VirtualFile getConfigFile() {
    return myConfigFile;
  }

  @Override
  @NotNull
  public Target getTarget() {
    return myTarget;
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getFileList() {
    return myIncludedFiles;
  }

  // This generation reads no "typeRoots", "types", "rootDirs" or "include" and keeps "exclude" only as resolved files.
  @NotNull
  @Override
  public Collection<VirtualFile> getTypeRoots() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<String> getTypes() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getRootDirsFiles() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<PsiFileSystemItem> getRootDirs() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<String> getExcludePatterns() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<String> getIncludePatterns() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public VirtualFile getConfigDirectory() {
    return myDirectory;
  }

  /**
   * Maps by constant name. ES3, ES5 and ES6 all exist in LanguageTarget, so valueOf cannot fail
   * for any Target.
   */
  @NotNull
  @Override
  public LanguageTarget getLanguageTarget() {
    return LanguageTarget.valueOf(myTarget.name());
  }

  @Nullable
  @Override
  public String getOutDirectory() {
    // The value is raw JSON text, so its quotes are removed before it is used as a path.
    String value = myOptions.get("outDir");
    return value == null ? null : StringUtil.unquoteString(value);
  }

  /** The "module" compiler option, read case-blind ("es6" names ES2015); without one or for an unknown value, the default. */
  @NotNull
  @Override
  public ModuleTarget getModule() {
    String value = myOptions.get("module");
    // The value is trimmed, then unquoted, and matched against names with underscores dropped. For
    // example "\"CommonJS\"" becomes CommonJS, which matches COMMONJS case-blind and gives
    // COMMON_JS. A missing option becomes "", which matches no constant, so the target-based
    // default applies.
    String name = value == null ? "" : StringUtil.unquoteString(value.trim());
    for (ModuleTarget module : ModuleTarget.values()) {
      if (module.name().replace("_", "").equalsIgnoreCase(name)) return module;
    }
    return "es6".equalsIgnoreCase(name) ? ModuleTarget.ES2015 : TypeScriptConfig.super.getModule();
  }

  @Override
  public boolean isJSConfig() {
    // The match is exact and case-sensitive on the file name alone.
    return "jsconfig.json".equals(myConfigFile.getName());
  }

  @Override
  public boolean isNodeResolution() {
    // getResolution is not overridden, so the resolution is NODE exactly when getModule gives
    // COMMON_JS. For example, with no "module" option and an ES5 target the default module is
    // CommonJS, so this is true.
    return getEffectiveResolution() == ModuleResolution.NODE;
  }

  @NotNull
  @Override
  public JSFileImportsResolver getImportResolver() {
    return TypeScriptImportsResolverProvider.getResolver(myProject, this);
  }

  @NotNull
  @Override
  public JSFileImports getConfigImportResolveStructure() {
    return new JSFileImportsImpl(myProject, this);
  }

  /** A boolean compiler option: its raw JSON text is true. */
  private boolean isOptionSet(@NotNull String name) {
    // Only the bare JSON literal true matches. A missing option or any other text, including the
    // quoted string "true", reads as false.
    return "true".equals(myOptions.get(name));
  }

  @Override
  public boolean allowJs() {
    return isOptionSet("allowJs");
  }

  @Override
  public boolean allowSyntheticDefaultImports() {
    return isOptionSet("allowSyntheticDefaultImports");
  }

  @Override
  public boolean suppressExcessPropertyChecks() {
    return isOptionSet("suppressExcessPropertyChecks");
  }

  @Override
  public boolean noImplicitAny() {
    return isOptionSet("noImplicitAny");
  }

  @Override
  public boolean noImplicitThis() {
    return isOptionSet("noImplicitThis");
  }

  @Override
  public boolean strictNullChecks() {
    return isOptionSet("strictNullChecks");
  }

  @Override
  public boolean strictBindCallApply() {
    return isOptionSet("strictBindCallApply");
  }

  @Override
  public boolean keyofStringsOnly() {
    return isOptionSet("keyofStringsOnly");
  }

  @Override
  public String jsx() {
    String value = myOptions.get("jsx");
    // The value is unquoted here, unlike jsxImportSource below, which returns the raw text.
    return value == null ? null : StringUtil.unquoteString(value);
  }

  @Override
  public String jsxImportSource() {
    return myOptions.get("jsxImportSource");
  }

  @Override
  public String toString() {
    return "TypeScriptConfigImpl{" +
           "myConfigFile=" + myConfigFile +
           ", myOptions=" + myOptions +
           ", myDirectory=" + myDirectory +
           ", myIncludedFiles=" + myIncludedFiles +
           '}';
  }

  /**
   * Trims, lowercases, then unquotes, so "\"ES6\"" becomes "es6" and gives ES6. Only es3 and es6
   * are recognized; anything else, such as es2015 or esnext, gives the ES5 default.
   */
  public static Target parseTarget(String value) {
    String lowerCaseValue = StringUtil.unquoteString(StringUtil.toLowerCase(value.trim()));
    if ("es3".equals(lowerCaseValue)) {
      return Target.ES3;
    }
    else if ("es6".equals(lowerCaseValue)) {
      return Target.ES6;
    }
    return DEFAULT_TARGET;
  }
}
